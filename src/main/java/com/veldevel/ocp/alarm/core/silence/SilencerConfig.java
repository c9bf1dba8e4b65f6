/*
 * Wraps an alarm filter as a versioned config whose key is "filter-" plus the filter id (id 7
 * gives "filter-7") and whose version is its modification time.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpBasicTimeInfo;
import com.veldevel.ocp.alarm.utils.factory.VersionalConfigWrapper;

public class SilencerConfig extends VersionalConfigWrapper<OcpAlarmFilter> {
    public SilencerConfig(OcpAlarmFilter alarmFilter) {
        super(alarmFilter, filter -> String.format("filter-%d", filter.getId()), OcpBasicTimeInfo::getGmtModified);
    }
}
