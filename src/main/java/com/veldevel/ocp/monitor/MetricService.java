/*
 * Builds top-N lists of the latest values per series for display. For each requested metric it
 * reads samples from MetricSampleStore, groups them into series with MetricQueryService, keeps
 * each series' last usable point and ranks them by value.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.MetricSampleStore.Sample;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.TopMetricValue;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Metric queries for display.
 */
@Service
public class MetricService {

    @Autowired
    private MetricSampleStore metricSampleStore;

    @Autowired
    private MetricQueryService metricQueryService;

    /**
     * For each metric of the params, the latest value of each series in the time range, highest
     * first, at most limit of them (all when limit is not positive). Series are selected and grouped
     * as in MetricQueryService.
     */
    public List<TopMetricValue> queryRealtimeTopMetrics(MetricQueryParams params) {
        long start = params.getStartTime().toEpochSecond();
        long end = params.getEndTime().toEpochSecond();
        // The step matches what MetricQueryService uses for range queries, so the grouping is the
        // same here.
        long step = MetricQueryService.step(params.getInterval(), params.getMinStep());
        List<TopMetricValue> result = new ArrayList<>();
        if (params.getMetrics() == null) {
            // With no metrics requested, the result is an empty list.
            return result;
        }
        for (String metric : params.getMetrics()) {
            List<Sample> samples = metricSampleStore.query(metric, start, end);
            List<TopMetricValue> values = new ArrayList<>();
            // The store is queried once per metric, and the same matchers and group-by labels
            // apply to every metric.
            for (OcpPrometheusQueryResult series : metricQueryService.query(metric, samples, params.getLabels(),
                    params.getGroupBy(), step)) {
                ValueData latest = null;
                for (ValueData point : series.getData()) {
                    // Points are oldest first, so the last point that is neither null nor NaN is
                    // the latest one. A series with no such point leaves latest null and is
                    // dropped below.
                    if (point.getValue() != null && !point.getValue().isNaN()) {
                        latest = point;
                    }
                }
                if (latest != null) {
                    values.add(TopMetricValue.builder().metric(metric)
                            .labels(series.getMeasurement().getLabels())
                            .timestamp(latest.getTimestamp())
                            .data(latest.getValue())
                            .build());
                }
            }
            // Sorting is highest value first. No data can be null here, because only series with a
            // non-null value were added.
            values.sort(Comparator.comparing(TopMetricValue::getData).reversed());
            // The limit applies to each metric separately, so the result can hold up to limit
            // entries per metric.
            if (params.getLimit() != null && params.getLimit() > 0 && values.size() > params.getLimit()) {
                values = values.subList(0, params.getLimit());
            }
            result.addAll(values);
        }
        return result;
    }
}
