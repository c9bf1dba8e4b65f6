/*
 * Single check that answers whether an alarm should be silenced.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.model.OcpAlarm;

@FunctionalInterface
public interface IAlarmSilencer {
    boolean isSilenced(OcpAlarm alarm);
}
