/*
 * Declares a snapshot query for a single QueryMetricRequest that returns its metric series.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.List;

public interface ISqlMetricQuery {

    List<SeriesMetricValues> snapshots(QueryMetricRequest queryMetricRequest);

}
