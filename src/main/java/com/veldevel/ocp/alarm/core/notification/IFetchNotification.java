/*
 * Fetches notifications to process in three groups: due within a period, past a sending timeout,
 * and failed within retry limits, each capped by maxUnSendCount.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;

import java.util.List;

public interface IFetchNotification {

    List<OcpAlarmNotificationEntity> fetchWillBeSentNotification(int maxUnSendCount, int willBeSentWithinPeriodSeconds);

    List<OcpAlarmNotificationEntity> fetchTimeoutNotification(int maxUnSendCount, int sendingTimeoutSeconds);

    List<OcpAlarmNotificationEntity> fetchFailedNotification(int maxUnSendCount, int retryTimeoutMinutes, int maxRetryTimes);
}
