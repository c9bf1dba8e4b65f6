/*
 * Send rate limiting: check a notification against limits, record a completed send, and run
 * periodic cleanup.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;

public interface IStatistics {
    LimitCheckResult checkLimitCondition(OcpAlarmNotificationEntity notificationDo);

    void doStatisticsForSendAlarm(OcpAlarmNotificationEntity notificationDo, OcpAlarmSendResponse alarmSendResponse);

    void doScheduleTask();
}
