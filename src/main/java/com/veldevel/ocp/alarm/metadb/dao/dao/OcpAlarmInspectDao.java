/*
 * MyBatis mapper for cleaning up expired alarm data. For filters, events, current events,
 * notifications, event notifications, event records and event snapshots, a select method returns
 * ids and a matching delete method takes an id list. Filters and notifications also have a
 * copy-to-history method that takes the same kind of list.
 */
package com.veldevel.ocp.alarm.metadb.dao.dao;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface OcpAlarmInspectDao {

    /**
     * Unlike the other selects, this one takes no age or row limit.
     */
    List<Long> filterSelectExpiredIds();

    int filterDeleteByIds(List<Long> ids);

    int filterCopyToHistoryByIds(List<Long> ids);

    /**
     * expiredDays and limitCount are bound by these names in the mapped SQL and bound the age and
     * number of ids returned.
     */
    List<Long> eventSelectExpiredIds(@Param("expiredDays") int expiredDays, @Param("limitCount") int limitCount);

    int eventDeleteByIds(List<Long> ids);

    List<Long> currentEventSelectExpiredIds(@Param("expiredDays") int expiredDays, @Param("limitCount") int limitCount);

    int currentEventDeleteByIds(List<Long> ids);

    List<Long> notificationSelectExpiredIds(@Param("expiredDays") int expiredDays,
            @Param("limitCount") int limitCount);

    List<Long> eventNotificationExpiredIds(@Param("expiredDays") int expiredDays, @Param("limitCount") int limitCount);

    List<Long> eventRecordExpiredIds(@Param("expiredDays") int expiredDays, @Param("limitCount") int limitCount);

    int notificationDeleteByIds(List<Long> ids);

    int eventNotificationDeleteByIds(List<Long> ids);

    int eventRecordDeleteByIds(List<Long> ids);

    int notificationCopyToHistoryByIds(List<Long> ids);

    List<Long> eventSnapshotExpiredIds(@Param("expiredDays") int expiredDays, @Param("limitCount") int limitCount);

    int eventSnapshotDeleteByIds(List<Long> ids);

}
