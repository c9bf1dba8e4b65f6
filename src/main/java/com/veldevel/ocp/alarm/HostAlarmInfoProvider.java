package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmHost;

import java.util.List;

/**
 * Supplies the known hosts (IP and name) to {@link IHostAlarmWrapperService}.
 */
public interface HostAlarmInfoProvider {

    /**
     * The hosts, never null.
     */
    List<AlarmHost> hosts();
}
