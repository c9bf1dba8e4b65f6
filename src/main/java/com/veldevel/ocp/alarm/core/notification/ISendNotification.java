/*
 * Sends either a stored notification, returning the send response, or a test notification through
 * a given channel, returning the test notification.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpTestNotification;

public interface ISendNotification {

    OcpAlarmSendResponse send(OcpAlarmNotificationEntity notificationDo);

    OcpTestNotification send(OcpChannel ocpChannel, OcpTestNotification testNotification);
}
