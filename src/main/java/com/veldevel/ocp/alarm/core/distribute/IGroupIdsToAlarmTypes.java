/*
 * Maps a list of group or template ids, or all of them, to alarm type names.
 */
package com.veldevel.ocp.alarm.core.distribute;

import java.util.List;
import java.util.Set;

@FunctionalInterface
public interface IGroupIdsToAlarmTypes {

    Set<String> mapping(List<Long> groupIds, boolean subscribeAll, Long alarmDetectRuleId);

}
