package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceEntity;

import java.time.OffsetDateTime;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Task instance rows written by the task engine.
 */
public interface TaskInstanceRepository extends JpaRepository<TaskInstanceEntity, Long> {

    /**
     * The newest instance with this name, or null.
     */
    @Query(value = "SELECT * FROM task_instance WHERE name = :name ORDER BY id DESC LIMIT 1", nativeQuery = true)
    TaskInstanceEntity getLastByName(@Param("name") String name);

    /**
     * The newest instance with this name and state, or null.
     */
    @Query(value = "SELECT * FROM task_instance WHERE name = :name AND state = :state ORDER BY id DESC LIMIT 1",
            nativeQuery = true)
    TaskInstanceEntity getLastByNameState(@Param("name") String name, @Param("state") String state);

    boolean existsByNameAndState(String name, String state);

    /**
     * Moves every instance in state {@code from} to state {@code to}, ending it at {@code endTime}.
     */
    @Transactional
    @Modifying
    @Query("UPDATE TaskInstanceEntity t SET t.state = :to, t.endTime = :endTime WHERE t.state = :from")
    int updateState(@Param("from") String from, @Param("to") String to, @Param("endTime") OffsetDateTime endTime);
}
