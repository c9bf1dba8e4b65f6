package com.veldevel.ocp.alarm;

import java.util.Map;

/**
 * Keeps the IP to host map and adds host labels to alarms.
 */
public interface IHostAlarmWrapperService {

    void refresh();

    void addHostAlarmInfoProvider(HostAlarmInfoProvider provider);

    void fixHostLabel(Map<String, String> labels);
}
