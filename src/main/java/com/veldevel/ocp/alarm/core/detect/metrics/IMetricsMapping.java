/*
 * Declares a lookup from an alarm metric name to a Metric.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.Metric;

public interface IMetricsMapping {

    Metric toMetric(final String alarmMetricName);

}
