/*
 * Sends one message filled from a variables map and reports the outcome.
 */
package com.veldevel.ocp.alarm.core.notification;

import java.util.Map;

public interface IMessageSender {

    OcpAlarmSendResponse send(Map<String, String> variablesMap);
}
