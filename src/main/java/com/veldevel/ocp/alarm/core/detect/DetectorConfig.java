/*
 * Wraps an alarm rule with a key made of its template id and alarm type joined by a hyphen, plus
 * its version time accessor.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.utils.factory.VersionalConfigWrapper;

public class DetectorConfig extends VersionalConfigWrapper<OcpAlarmRule> {

    public DetectorConfig(OcpAlarmRule rule) {
        super(rule, alarmRule ->
                String.format("%d-%s", alarmRule.getAlarmTemplateId(), alarmRule.getAlarmType()),
            OcpAlarmRule::getVersionTime);
    }
}
