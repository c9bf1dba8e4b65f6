/*
 * Stub IMetricsQuery that answers every single-metric snapshot with one series holding the value 0
 * at the current epoch second. Batch snapshots get empty maps. It makes no external calls and
 * keeps no state.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AlwaysReturnSingleMetricsQuery implements IMetricsQuery {

    @Override
    public List<SeriesMetricValues> snapshots(Metric metric) {
        return Collections.singletonList(this.createMetricValues(metric, 0d));
    }

    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics, boolean onlyCache) {
        return  Collections.emptyMap();
    }

    /**
     * Callers get null, not an empty list, from this method and from the two range methods below.
     */
    @Override
    public List<SeriesMetricValues> sections(Metric metric, Long timestamp) {
        return null;
    }

    @Override
    public List<SeriesMetricValues> series(Metric metric, Long start, Long end) {
        return null;
    }

    @Override
    public List<SeriesMetricValues> ranges(Metric metric, Long start, Long end, Long step) {
        return null;
    }

    private SeriesMetricValues createMetricValues(Metric metric, Double dValue) {
        SeriesMetricValues metricValues = new SeriesMetricValues();
        metricValues.setMetric(metric);
        // The timestamp is the current time in whole seconds, and the list holds exactly one
        // point.
        metricValues.setData(Collections.singletonList(new ValueData(System.currentTimeMillis() / 1000L, dValue)));
        return metricValues;
    }

}
