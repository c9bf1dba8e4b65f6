/*
 * Functional lookup from an alarm metric name to its alarm metric metadata.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;

@FunctionalInterface
public interface IMetricMetaMapping {

    OcpAlarmMetricMeta toMetricMeta(String alarmMetricName);

}
