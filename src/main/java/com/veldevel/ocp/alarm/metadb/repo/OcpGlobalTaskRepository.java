/*
 * Queries and updates global task rows by executor name, status and uuid through JPQL. getTasks
 * needs startAt to equal the given instant exactly. getFailedTasks returns tasks with the given
 * status whose last heartbeat is at or before the cutoff. updateTaskHeartBeat stamps one heartbeat
 * time on all listed uuids in a single bulk update, touching only rows still owned by the executor
 * and in an allowed status, and returns how many rows changed.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * fetchTasksByUUID returns a single entity, so it gives null when nothing matches, and Spring Data
 * throws when more than one row matches. getShouldStoppedTasks selects every task not in EXECUTING
 * plus EXECUTING tasks of other executors. A row with a null status or executor name fails the !=
 * comparisons under SQL null rules.
 */
public interface OcpGlobalTaskRepository
        extends JpaRepository<OcpGlobalTaskEntity, Long>, JpaSpecificationExecutor<OcpGlobalTaskEntity> {

    /**
     * get ocp-global_task
     *
     * @return tasks
     */
    @Query("SELECT o FROM OcpGlobalTaskEntity o WHERE o.executorName=:executorName and o.status in (:statuses)"
            + " and o.startAt=:startAt")
    List<OcpGlobalTaskEntity> getTasks(@Param("executorName") String executorName,
            @Param("statuses") List<String> statuses, @Param("startAt") OffsetDateTime startAt);

    /**
     * fetch_task
     *
     * @param uuid
     * @param executorName
     * @param statues
     * @return task
     */

    @Query("SELECT o FROM OcpGlobalTaskEntity o WHERE o.uuid=:uuid and o.executorName=:executorName and o.status in"
            + " (:statuses)")
    OcpGlobalTaskEntity fetchTasksByUUID(@Param("uuid") String uuid, @Param("executorName") String executorName,
            @Param("statuses") List<String> statues);

    /**
     * update task heartbeat
     *
     * @return int
     */

    @Transactional
    @Modifying
    @Query("UPDATE OcpGlobalTaskEntity o SET o.heartbeatAt= :heartbeatAt WHERE o.uuid IN (:uuids)"
            + " and o.executorName=:executorName and o.status in (:statuses)")
    int updateTaskHeartBeat(@Param("uuids") List<String> uuids, @Param("executorName") String executorName,
            @Param("statuses") List<String> statues, @Param("heartbeatAt") OffsetDateTime heartbeatAt);

    /**
     * get failed ocp-global-task
     *
     * @return tasks
     */
    @Query("SELECT o FROM OcpGlobalTaskEntity o WHERE o.status=:status and o.heartbeatAt<=:heartbeatAt")
    List<OcpGlobalTaskEntity> getFailedTasks(@Param("status") String status,
            @Param("heartbeatAt") OffsetDateTime heartbeatAt);

    /**
     * get should stop ocp-global_task
     *
     * @return tasks
     */
    @Query("SELECT o FROM OcpGlobalTaskEntity o WHERE (o.executorName!=:executorName and o.status='EXECUTING')"
            + " or o.status!='EXECUTING'")
    List<OcpGlobalTaskEntity> getShouldStoppedTasks(@Param("executorName") String executorName);

}
