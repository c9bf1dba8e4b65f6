/*
 * Callable that sends one notification through the given sender after asking
 * AlarmStatisticsService whether a sending limit applies. A limited notification is not sent and
 * yields an unsuccessful response marked as limited. Otherwise the sender's response is returned,
 * and statistics are updated first when the limit check asked for them. Any exception is wrapped
 * in a RuntimeException.
 */
package com.veldevel.ocp.alarm.core.task;

import com.veldevel.ocp.alarm.core.notification.AlarmStatisticsService;
import com.veldevel.ocp.alarm.core.notification.ISendNotification;
import com.veldevel.ocp.alarm.core.notification.LimitCheckResult;
import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendResponse;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmSendTask implements Callable<OcpAlarmSendResponse> {

    private ISendNotification notificationSender;
    private OcpAlarmNotificationEntity notification;
    private AlarmStatisticsService alarmStatisticsService;

    public AlarmSendTask(ISendNotification notificationSender,
                         OcpAlarmNotificationEntity notification,
                         AlarmStatisticsService alarmStatisticsService) {
        this.notificationSender = notificationSender;
        this.notification = notification;
        this.alarmStatisticsService = alarmStatisticsService;
    }

    @Override
    public OcpAlarmSendResponse call() {
        try {
            // Default of "not limited, no statistics", used as-is for in-memory notifications, so
            // they are always sent and never counted.
            LimitCheckResult result = LimitCheckResult.builder().isLimited(false).needStatics(false).build();
            if (!notification.isInMemory()) {
                // check alarm limit condition
                result = alarmStatisticsService.checkLimitCondition(notification);
            }

            if (result.isLimited()) {
                log.warn("notification:{}, satisfied limit condition, so do not send it!", notification.getId());
                return OcpAlarmSendResponse.builder().isSuccessful(false).isLimited(true)
                        .message(String.format("user config limited, check result: %s", result.toString())).build();
            }

            OcpAlarmSendResponse response = notificationSender.send(notification);

            // Statistics are recorded after any send, whatever the response says, with the
            // response passed along.
            if (result.isNeedStatics()) {
                // update alarm statistics because of sending alarm
                alarmStatisticsService.doStatisticsForSendAlarm(notification, response);
            }
            return response;
        } catch (Exception ex) {
            // call() declares no checked exceptions, so failures are wrapped; a caller using a
            // Future sees an ExecutionException whose cause is this RuntimeException.
            throw new RuntimeException("send notification failed ", ex);
        }
    }
}
