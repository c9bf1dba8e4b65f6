/*
 * Spring Data repository for event snapshots. On top of the inherited CRUD and specification
 * queries, it adds a native count of recent alarm-event snapshots for one alarm type and a JPQL
 * lookup of the snapshots belonging to one event.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EventSnapshotRepository extends JpaRepository<EventSnapshotEntity, Long>,
        JpaSpecificationExecutor<EventSnapshotEntity> {

    /**
     * Native SQL, so it uses table and column names rather than entity names. It joins snapshots
     * to ocp2_alarm_event rows by event id and keeps only AlarmEvent snapshots whose event has the
     * given alarm type. It also requires create_time to fall within the last inhibitionMinutes
     * minutes of the database clock; for example, 30 counts snapshots newer than now minus 30
     * minutes.
     */
    @Query(value = "SELECT COUNT(1) FROM ocp2_alarm_event event INNER JOIN event_snapshot snapshot ON event.id=snapshot"
            + ".event_id WHERE snapshot.event_type='AlarmEvent' AND event.alarm_type=:alarmType"
            + " AND snapshot.create_time > DATE_ADD(CURRENT_TIMESTAMP, INTERVAL - :inhibitionMinutes MINUTE) ",
            nativeQuery = true)
    Long getAlarmTypeSnapshotCount(@Param("alarmType") String alarmType,
            @Param("inhibitionMinutes") Integer inhibitionMinutes);

    /**
     * Filters on both id and type, so a snapshot with a matching id but a different type is
     * excluded. It returns an empty list when nothing matches.
     */
    @Query(value = "SELECT o FROM EventSnapshotEntity o WHERE o.eventId=:eventId AND o.eventType=:eventType")
    List<EventSnapshotEntity> getEventSnapshotEntityByEventId(@Param("eventId") Long eventId,
            @Param("eventType") String eventType);
}
