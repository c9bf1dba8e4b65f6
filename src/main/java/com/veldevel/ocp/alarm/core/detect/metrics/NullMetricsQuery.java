/*
 * Answers every IMetricsQuery call with an empty list or map whatever the arguments, so callers
 * always see no series and no per-request results.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NullMetricsQuery implements IMetricsQuery {
    @Override
    public List<SeriesMetricValues> snapshots(Metric metric) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics) {
        return Collections.emptyMap();
    }

    /**
     * The onlyCache flag is ignored; the result is the same empty map.
     */
    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics, boolean onlyCache) {
        return Collections.emptyMap();
    }

    /**
     * The timestamp is not read; no argument is checked here, including nulls.
     */
    @Override
    public List<SeriesMetricValues> sections(Metric metric, Long timestamp) {
        return Collections.emptyList();
    }

    @Override
    public List<SeriesMetricValues> series(Metric metric, Long start, Long end) {
        return Collections.emptyList();
    }

    /**
     * Start, end and step are not checked, so even an inverted range returns an empty list.
     */
    @Override
    public List<SeriesMetricValues> ranges(Metric metric, Long start, Long end, Long step) {
        return Collections.emptyList();
    }
}
