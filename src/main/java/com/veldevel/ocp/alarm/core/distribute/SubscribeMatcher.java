/*
 * Single-method test of whether a notification matches, usable as a lambda.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

@FunctionalInterface
public interface SubscribeMatcher {
    boolean isMatched(OcpNotification alarm);
}
