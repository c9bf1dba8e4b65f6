/*
 * Returns an empty list for every SQL metric request, whatever the request holds.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.Collections;
import java.util.List;

public class NullSqlMetricQuery implements ISqlMetricQuery {
    @Override
    public List<SeriesMetricValues> snapshots(QueryMetricRequest request) {
        return Collections.emptyList();
    }
}
