/*
 * Spring Data JPA repository for the alarm-to-notification link rows, adding one query that
 * tallies notification statuses per alarm.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface OcpAlarmEventNotificationRepository extends
    JpaRepository<OcpAlarmEventNotificationEntity, Long>,
    JpaSpecificationExecutor<OcpAlarmEventNotificationEntity> {

    /**
     * The RIGHT JOIN keeps link rows whose notification has no matching row, which then form a
     * null-status group. For example, if alarm 7 has three links, two to notifications in status A
     * and one dangling, the result is (7, A, 2) and (7, null, 1).
     */
    @Query(value = "SELECT new com.veldevel.ocp.alarm.metadb.repo."
        + "AlarmNotificationStatsDo(rel.alarmId, noti.status, count(1)) "
        + "FROM OcpAlarmNotificationEntity noti "
        + "RIGHT JOIN OcpAlarmEventNotificationEntity rel ON noti.id=rel.alarmNotificationId "
        + "WHERE rel.alarmId IN (:alarmIds) "
        + "GROUP BY rel.alarmId,noti.status")
    List<AlarmNotificationStatsDo> queryNotificationSendStats(@Param("alarmIds") List<Long> alarmIds);
}
