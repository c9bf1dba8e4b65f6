/*
 * Takes one send status and applies it as an update.
 */
package com.veldevel.ocp.alarm.core.notification;

public interface IUpdateNotificationStatus {

    void update(OcpAlarmSendStatus sendStatus);
}
