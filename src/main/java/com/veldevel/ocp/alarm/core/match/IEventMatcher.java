/*
 * Predicate deciding whether a single alarm event passes one filter.
 */
package com.veldevel.ocp.alarm.core.match;

import com.veldevel.ocp.alarm.model.OcpAlarm;

@FunctionalInterface
public interface IEventMatcher {

    boolean isMatched(OcpAlarm event);
}
