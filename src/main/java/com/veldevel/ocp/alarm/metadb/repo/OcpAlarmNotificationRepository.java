/*
 * Spring Data repository for notification rows, adding native MySQL queries to the inherited CRUD
 * and Specification lookups. One query pages the notifications linked to an alarm through the
 * ocp_alarm_event_notification join table. Three queries fetch capped batches by the literal
 * statuses 'Pending', 'Sending' and 'Failed'. The rest move rows from one status to another under
 * a guard and count rows sent within a time window.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface OcpAlarmNotificationRepository
        extends JpaRepository<OcpAlarmNotificationEntity, Long>, JpaSpecificationExecutor<OcpAlarmNotificationEntity> {

    /**
     * Each empty* flag turns its IN filter off through MySQL IF(flag, 1=1, ...). For example,
     * emptyLevels=true ignores levels, while emptyLevels=false with levels [1,2] keeps only level
     * 1 or 2 rows. The countQuery repeats the same join and filters, so page totals match the page
     * content.
     */
    @Query(value = "SELECT noti.*"
            + " FROM ocp2_alarm_notification noti"
            + " INNER JOIN ocp_alarm_event_notification rel"
            + " ON rel.alarm_notification_id = noti.id"
            + " WHERE rel.alarm_id = :alarmId " +
            " and IF(:emptyChannelIds, 1=1, noti.channel_id IN(:channelIds)) " +
            " and IF(:emptyLevels, 1=1, noti.level IN(:levels)) " +
            " and IF(:emptyStatuses, 1=1, noti.status IN(:statuses))",
            countQuery = "SELECT count(1)"
                    + " FROM ocp2_alarm_notification noti"
                    + " INNER JOIN ocp_alarm_event_notification rel"
                    + " ON rel.alarm_notification_id = noti.id"
                    + " WHERE rel.alarm_id = :alarmId " +
                    " and IF(:emptyChannelIds, 1=1, noti.channel_id IN(:channelIds)) " +
                    " and IF(:emptyLevels, 1=1, noti.level IN(:levels)) " +
                    " and IF(:emptyStatuses, 1=1, noti.status IN(:statuses))",
            nativeQuery = true)
    Page<OcpAlarmNotificationEntity> findAllByQueryParam(@Param("alarmId") @NonNull Long alarmId,
            @Param("emptyChannelIds") Boolean emptyChannelIds,
            @Param("channelIds") List<Long> channelIds,
            @Param("emptyLevels") Boolean emptyLevels,
            @Param("levels") List<Integer> levels,
            @Param("emptyStatuses") Boolean emptyStatuses,
            @Param("statuses") List<String> statuses,
            Pageable pageable);

    /**
     * Takes untried Pending rows created at or after gmtCreate, at most limit of them. With no
     * ORDER BY, which rows fill the limit is not fixed.
     */
    @Query(value = "SELECT * "
            + "FROM ocp2_alarm_notification o "
            + "WHERE o.status='Pending' AND o.retry_times=0 "
            + "AND o.gmt_create>=:gmtCreate LIMIT :limit",
            nativeQuery = true)
    List<OcpAlarmNotificationEntity> getPendingNotifications(@Param("gmtCreate") OffsetDateTime gmtCreate,
            @Param("limit") Integer limit);

    /**
     * Takes untried rows still in Sending whose gmt_modified is at or before the given cutoff, at
     * most limit of them.
     */
    @Query(value = "SELECT * "
            + "FROM ocp2_alarm_notification o "
            + "WHERE o.status='Sending' AND o.retry_times=0 "
            + "AND o.gmt_modified<=:gmtModified LIMIT :limit",
            nativeQuery = true)
    List<OcpAlarmNotificationEntity> getSendingTimeoutNotifications(@Param("gmtModified") OffsetDateTime gmtModified,
            @Param("limit") Integer limit);

    /**
     * Takes Failed rows created since gmtCreate whose retry_times is at most retryTimes. For
     * example, retryTimes=3 matches counts 0 through 3.
     */
    @Query(value = "SELECT * "
            + "FROM ocp2_alarm_notification o "
            + "WHERE o.status='Failed' AND o.gmt_create>=:gmtCreate AND o.retry_times<=:retryTimes "
            + "LIMIT :limit",
            nativeQuery = true)
    List<OcpAlarmNotificationEntity> getFailedNotifications(@Param("gmtCreate") OffsetDateTime gmtCreate,
            @Param("retryTimes") Integer retryTimes,
            @Param("limit") Integer limit);

    /**
     * Bulk JPQL update that changes only rows still in oldStatus. The return value is the number
     * of rows actually moved, so with ids [1,2,3] and two already changed, it returns 1. As a bulk
     * update, it does not refresh entities already loaded in the persistence context.
     */
    @Transactional
    @Modifying
    @Query("UPDATE OcpAlarmNotificationEntity o "
            + "SET o.status=:newStatus "
            + "WHERE o.id IN (:notificationIds) AND o.status=:oldStatus")
    int batchUpdateStatus(@Param("notificationIds") List<Long> notificationIds,
            @Param("oldStatus") String oldStatus,
            @Param("newStatus") String newStatus);

    /**
     * Counts rows in a half-open window, where start is included and end is excluded. Rows with a
     * null sent_at never match.
     */
    @Query(value = "SELECT COUNT(1) FROM ocp2_alarm_notification o "
            + "WHERE o.status in (:statusSet) and :start <= o.sent_at and o.sent_at < :end",
            nativeQuery = true)
    long getCountByStatusSetAndStartTimeAndEndTime(
            @Param("statusSet") Set<String> statusSet,
            @Param("start") OffsetDateTime start,
            @Param("end") OffsetDateTime end);
}
