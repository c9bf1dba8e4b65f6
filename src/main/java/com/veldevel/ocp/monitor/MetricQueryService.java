package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.MetricSampleStore.Sample;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams.BatchQueryItem;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Range queries over the stored samples. A query selects the samples of one metric key in the
 * time range (start, end] whose labels pass every matcher, groups their series by the values of
 * the group-by labels and gives one series per group. Time is cut into steps (t - step, t] with t a
 * multiple of the step; in each step the group's value is the sum of each series' last sample,
 * stamped with the newest sample time of the step. A group's labels are those all its series share.
 */
@Slf4j
@Service
public class MetricQueryService {

    @Autowired
    private MetricSampleStore metricSampleStore;

    public List<OcpPrometheusQueryResult> queryMetric(MetricQueryParam param) {
        long start = param.getStartTime().toEpochSecond();
        long end = param.getEndTime().toEpochSecond();
        long step = step(param.getInterval(), param.getMinStep());
        List<Sample> samples = metricSampleStore.query(param.getMetric(), start, end);
        return query(param.getMetric(), samples, param.getPrometheusLabels(), param.getGroupBy(), step);
    }

    /**
     * Every metric of the items gets an entry, empty when nothing matched; items of the same
     * metric add their series to the same list.
     */
    public Map<String, List<OcpPrometheusQueryResult>> batchQueryMetric(BatchMetricQueryParams params) {
        long step = step(params.getInterval(), (long) params.getMinStep());
        Map<String, List<Sample>> samplesByMetric = new HashMap<>();
        Map<String, List<OcpPrometheusQueryResult>> results = new LinkedHashMap<>();
        List<BatchQueryItem> items = params.getItems() == null ? Collections.emptyList() : params.getItems();
        for (BatchQueryItem item : items) {
            List<Sample> samples = samplesByMetric.computeIfAbsent(item.getMetric(),
                    metric -> metricSampleStore.query(metric, params.getStartTsInSecs(), params.getEndTsInSecs()));
            results.computeIfAbsent(item.getMetric(), metric -> new ArrayList<>())
                    .addAll(query(item.getMetric(), samples, item.getPrometheusLabels(), item.getGbLabels(), step));
        }
        log.debug("batch query metric done, start={}, end={}, step={}, metrics={}", params.getStartTsInSecs(),
                params.getEndTsInSecs(), step, results.keySet());
        return results;
    }

    /**
     * The step is the largest of the interval, the minimum step and 1 second.
     */
    static long step(Long interval, Long minStep) {
        long step = 1L;
        if (interval != null) {
            step = Math.max(step, interval);
        }
        if (minStep != null) {
            step = Math.max(step, minStep);
        }
        return step;
    }

    /**
     * Groups the given samples (oldest first) into one series per group, as described on the class.
     */
    List<OcpPrometheusQueryResult> query(String metric, List<Sample> samples, List<OcpPrometheusLabel> matchers,
            List<String> groupBy, long step) {
        Predicate<Map<String, String>> filter = buildFilter(matchers);
        List<String> groupByLabels = groupBy == null ? Collections.emptyList()
                : groupBy.stream().filter(StringUtils::isNotBlank).map(String::trim).collect(Collectors.toList());

        Map<String, Map<String, String>> seriesLabels = new HashMap<>();
        Map<String, Boolean> seriesMatched = new HashMap<>();
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Sample sample : samples) {
            Map<String, String> labels = seriesLabels.computeIfAbsent(sample.getLabels(),
                    MetricSampleStore::parseLabels);
            if (!seriesMatched.computeIfAbsent(sample.getLabels(), t -> filter.test(labels))) {
                continue;
            }
            String groupKey = groupByLabels.stream()
                    .map(label -> label + "=" + labels.getOrDefault(label, ""))
                    .collect(Collectors.joining(","));
            Group group = groups.computeIfAbsent(groupKey, t -> new Group());
            group.addSeriesLabels(labels);
            long bucket = Math.floorDiv(sample.getTimestamp() + step - 1, step);
            // samples come oldest first, so the last one put is the series' latest in the step
            group.buckets.computeIfAbsent(bucket, t -> new LinkedHashMap<>()).put(sample.getLabels(), sample);
        }

        List<OcpPrometheusQueryResult> results = new ArrayList<>();
        for (Group group : groups.values()) {
            List<ValueData> points = new ArrayList<>();
            for (Map<String, Sample> lastSamples : group.buckets.values()) {
                long timestamp = lastSamples.values().stream().mapToLong(Sample::getTimestamp).max().getAsLong();
                List<Double> values = lastSamples.values().stream().map(Sample::getValue)
                        .filter(Objects::nonNull).collect(Collectors.toList());
                Double value = values.isEmpty() ? null : values.stream().mapToDouble(Double::doubleValue).sum();
                points.add(new ValueData(timestamp, value));
            }
            results.add(new OcpPrometheusQueryResult(
                    new OcpPrometheusMeasurement(metric, new HashMap<>(group.labels)), points));
        }
        return results;
    }

    private static Predicate<Map<String, String>> buildFilter(List<OcpPrometheusLabel> matchers) {
        List<Predicate<Map<String, String>>> predicates = new ArrayList<>();
        if (matchers != null) {
            for (OcpPrometheusLabel matcher : matchers) {
                String key = matcher.getLabelKey();
                String expected = matcher.getLabelValue() == null ? "" : matcher.getLabelValue();
                VectorSelectorType type = matcher.getLabelMatch() == null ? VectorSelectorType.MATCH_EQ
                        : matcher.getLabelMatch();
                switch (type) {
                    case MATCH_NE:
                        predicates.add(labels -> !expected.equals(labels.getOrDefault(key, "")));
                        break;
                    case MATCH_RE: {
                        Pattern pattern = Pattern.compile(expected);
                        predicates.add(labels -> pattern.matcher(labels.getOrDefault(key, "")).matches());
                        break;
                    }
                    case MATCH_NRE: {
                        Pattern pattern = Pattern.compile(expected);
                        predicates.add(labels -> !pattern.matcher(labels.getOrDefault(key, "")).matches());
                        break;
                    }
                    case MATCH_EQ:
                    default:
                        predicates.add(labels -> expected.equals(labels.getOrDefault(key, "")));
                        break;
                }
            }
        }
        return labels -> predicates.stream().allMatch(p -> p.test(labels));
    }

    /**
     * One output series: the labels its series share, and per step each series' last sample.
     */
    private static final class Group {
        private Map<String, String> labels;
        private final TreeMap<Long, Map<String, Sample>> buckets = new TreeMap<>();

        private void addSeriesLabels(Map<String, String> seriesLabels) {
            if (labels == null) {
                labels = new HashMap<>(seriesLabels);
            } else {
                labels.entrySet().removeIf(e -> !Objects.equals(e.getValue(), seriesLabels.get(e.getKey())));
            }
        }
    }
}
