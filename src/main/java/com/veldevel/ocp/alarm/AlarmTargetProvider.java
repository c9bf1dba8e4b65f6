package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;

/**
 * Supplies the alarm targets of one app type and scope to {@link AlarmTargetService}.
 */
public interface AlarmTargetProvider {

    /**
     * The current targets; null when there are none to report.
     */
    AlarmTarget alarmTarget();
}
