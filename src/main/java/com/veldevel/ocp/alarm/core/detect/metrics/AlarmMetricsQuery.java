/*
 * Turns alarm metric requests into queries against MetricQueryService and converts the returned
 * Prometheus results into SeriesMetricValues named by the alarm metric. The batch snapshots path
 * merges many QueryMetricRequests into one BatchMetricQueryParams. It widens the time range,
 * interval and step to cover every request, and expands batch label values into separate query
 * items. The single-metric path finds the metric's OcpAlarmMetricMeta through a name-to-meta
 * mapping, built from OcpAlarmMetaService at construction and rebuilt once on a miss, and derives
 * its time window from that meta. Both paths tag each result series with the equality labels used
 * in the query.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.helper.AlarmLabelsCalculator;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.service.OcpAlarmMetaService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.monitor.MetricQueryService;
import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.OcpPrometheusQueryResult;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.OcpPrometheusMeasurement;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams;
import com.veldevel.ocp.monitor.param.BatchMetricQueryParams.BatchQueryItem;
import com.veldevel.ocp.monitor.param.MetricQueryParam;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.util.MonitorPropertyUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class AlarmMetricsQuery implements IMetricsQuery {

    private final MetricQueryService metricQueryService;

    private final OcpAlarmMetaService ocpAlarmMetaService;

    /**
     * Replaced as a whole each time buildMetricMetaMapping runs, so it is not final; a lookup
     * returns null for any name absent from the last fetched meta list.
     */
    private IMetricMetaMapping metricMetaMapping;

    // 查询结束时间相对当前时间向前偏移的秒数
    @Value("${ocp.alarm.query.metric-offset-seconds:30}")
    private long AlarmQueryMetricOffsetSeconds;

    // 秒级别的告警函数window
    @Value("${ocp.alarm.query.second.metric-window-size:60}")
    private long AlarmQuerySecondMetricWindowSize;

    // 分钟级别的告警函数window
    @Value("${ocp.alarm.query.minute.metric-window-size:300}")
    private long AlarmQueryMinuteMetricWindowSize;

    // 是否只查询缓存中的监控项
    @Value("${ocp.alarm.query.metric.only-cache:true}")
    private boolean onlyCache;

    /**
     * The meta mapping is built eagerly, so OcpAlarmMetaService is called during construction and
     * any failure there fails construction.
     */
    public AlarmMetricsQuery(MetricQueryService metricQueryService, OcpAlarmMetaService ocpAlarmMetaService) {
        this.metricQueryService = metricQueryService;
        this.ocpAlarmMetaService = ocpAlarmMetaService;
        buildMetricMetaMapping();
    }

    private void buildMetricMetaMapping() {
        metricMetaMapping = createMetricMetaMapping(ocpAlarmMetaService);
    }

    /**
     * Uses the configured onlyCache value, which is true unless the property overrides it.
     */
    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> requests) {
        return snapshots(requests, onlyCache);
    }

    @Override
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> requests, boolean onlyCache) {
        // batch metric snapshot.
        Validate.isTrue(CollectionUtils.isNotEmpty(requests), "query metrics is empty");
        // Validate.isTrue above throws IllegalArgumentException on a null or empty list. The
        // merged start begins at the current epoch second, so it is never later than now. The
        // other aggregates start at zero and take the largest value over every request, repeated
        // metrics included.
        long maxInterval = 0;
        long maxWindowSize = 0;
        long maxEndTimeSecond = 0;
        long minStartTimeSecond = System.currentTimeMillis() / 1000;
        Set<String> uniqueMetrics = new HashSet<>();
        // 仅保留MATCH_EQ的label，用于构造查询结果的metric label
        Map<String, List<OcpPrometheusLabel>> labels = new HashMap<>();

        // 遇上组内有批量查询和未批量查询的情况，需要特殊处理
        List<BatchQueryItem> items = new ArrayList<>();
        // Ends up as the route type of the last request whose route type is not ROUTED, or ROUTED
        // if every request is routed.
        QueryRouteType routeType = QueryRouteType.ROUTED;
        for (QueryMetricRequest request : requests) {
            maxInterval = Math.max(request.getInterval(), maxInterval);
            maxWindowSize = Math.max(request.getWindowSize(), maxWindowSize);
            maxEndTimeSecond = Math.max(request.getEndTimeSecond(), maxEndTimeSecond);
            minStartTimeSecond = Math.min(request.getStartTimeSecond(), minStartTimeSecond);
            routeType = QueryRouteType.ROUTED.equals(request.getRouteType()) ? routeType : request.getRouteType();
            String metric = request.getMetric();
            // Only the first request for each metric name adds labels and query items; later
            // requests with the same name still count toward the time range, interval, window and
            // route type above.
            if (uniqueMetrics.contains(metric)) {
                continue;
            }
            uniqueMetrics.add(metric);
            // Keeps only equality matchers, because only they carry a single value that can be
            // stamped onto the result series of this metric.
            labels.put(metric, request.getPrometheusLabels()
                .stream()
                .filter(label -> label.getLabelMatch() == VectorSelectorType.MATCH_EQ)
                .collect(Collectors.toList()));

            // 没有batch metric labels的单个query就直接配置
            if (CollectionUtils.isEmpty(request.getBatchQueryMetricLabels())) {
                // A request without batch labels becomes exactly one item with its own label
                // matchers and group-by labels.
                items.add(BatchQueryItem.builder()
                    .metric(metric)
                    .gbLabels(request.getGroupByLabels())
                    .prometheusLabels(request.getPrometheusLabels())
                    .build());
                continue;
            }
            // 有batch metric labels的batch query需要逐一进行labels进行合并
            for (BatchQueryMetricLabels batchQueryLabels : request.getBatchQueryMetricLabels()) {
                // Null entries in the batch list are skipped rather than failing the whole query.
                if (batchQueryLabels == null) {
                    continue;
                }
                for (String labelValue : batchQueryLabels.getBatchQueryLabelValues()) {
                    // Each batch value gets its own item that combines the request labels, the
                    // entry's labels and an equality on the batch key. For key resource_id with
                    // values [1, 2] this yields two items that differ only in resource_id.
                    List<OcpPrometheusLabel> itemLabels = new ArrayList<>();
                    itemLabels.addAll(request.getPrometheusLabels());
                    itemLabels.addAll(batchQueryLabels.getPrometheusLabels());
                    // batch query label, 无论什么情况，这个eq总是必须得。它的值在不同的load值中发生变化
                    itemLabels.add(OcpPrometheusLabel.builder()
                        .labelKey(batchQueryLabels.getBatchQueryLabelKey())
                        .labelMatch(VectorSelectorType.MATCH_EQ)
                        .labelValue(labelValue)
                        .build());
                    items.add(BatchQueryItem.builder()
                        .metric(metric)
                        .gbLabels(request.getGroupByLabels())
                        .prometheusLabels(itemLabels)
                        .build());
                }
            }
        }

        // The step floor is 60 seconds once any request has a window of at least 60 seconds,
        // otherwise 5; windows of 30 and 120 give a maximum of 120 and a step of 60.
        int minStep = maxWindowSize >= 60 ? 60 : 5;
        BatchMetricQueryParams params = BatchMetricQueryParams.builder()
            .items(items)
            .startTsInSecs(minStartTimeSecond)
            .endTsInSecs(maxEndTimeSecond)
            .interval(maxInterval)
            .minStep(minStep)
            .onlyCache(onlyCache)
            .routeType(routeType)
            .build();
        // Any exception from the batch query or from converting its results is rethrown below as a
        // RuntimeException naming the distinct metrics, the exception type and its message.
        try {
            log.debug("QueryMetricRequest: startTs={}, endTs={},interval={}, minStep={} items={}", minStartTimeSecond,
                maxEndTimeSecond, maxInterval, minStep, JsonUtils.toJson(items));
            Map<String, List<OcpPrometheusQueryResult>> results = metricQueryService.batchQueryMetric(params);
            Map<String, List<SeriesMetricValues>> datas = new HashMap<>();
            // Iterates the metric names the service returns; each name must be one of the
            // requested metrics, because its saved equality labels are looked up by that name.
            for (String metric : results.keySet()) {
                List<OcpPrometheusQueryResult> result = results.get(metric);
                // Series with no data points are dropped before conversion.
                List<SeriesMetricValues> data = result.stream()
                    .filter(t -> CollectionUtils.isNotEmpty(t.getData()))
                    .map(t -> prometheusResult2MetricValues(metric, labels.get(metric), t))
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(data)) {
                    log.debug("query metric result is empty, request {}", metric);
                }
                // A metric whose series were all empty is still put in the map, with an empty
                // list, so callers still see its key.
                datas.put(metric, data);
            }
            return datas;
        } catch (Exception ex) {
            String sb = "queryMetric failed"
                + ", condition=" + uniqueMetrics
                + ", exceptionType=" + ex.getClass().getName()
                + ", message=" + ex.getMessage();
            throw new RuntimeException(sb, ex);
        }
    }

    @Override
    public List<SeriesMetricValues> snapshots(Metric alarmMetric) {
        log.debug("snapshots start, alarmMetric={}", alarmMetric);

        String alarmMetricName = alarmMetric.getName();
        // A miss triggers one full reload of the meta mapping and a second lookup; if that also
        // misses, Validate.notNull throws NullPointerException carrying the name.
        OcpAlarmMetricMeta alarmMetricMeta = metricMetaMapping.toMetricMeta(alarmMetricName);
        if (alarmMetricMeta == null) {
            // maybe metric-meta are updated, so we try to re-build metric-meta-mapping and get it again
            buildMetricMetaMapping();
            alarmMetricMeta = metricMetaMapping.toMetricMeta(alarmMetricName);
        }
        Validate.notNull(alarmMetricMeta, "alarmMetricMeta not found for alarmMetricName=" + alarmMetricName);

        // The query uses the name and labels of this extended metric, while results are still
        // reported under the original alarm metric name.
        Metric metric = AlarmLabelsCalculator.newMetricExtendLabels(alarmMetric, alarmMetricMeta.getMetricExpression());

        long windowSize = MonitorPropertyUtils.getAdaptedIntervalOrStep(alarmMetricMeta.getWindowSizeSeconds());
        // The ratio is 1 when the configured window is already an adapted value and 3 when
        // adapting changed it.
        int secondMetricWindowRatio = windowSize == alarmMetricMeta.getWindowSizeSeconds() ? 1 : 3;
        // Metrics sampled more often than once a minute use the second-level window times the
        // ratio, 60 or 180 seconds with defaults; all others use the minute-level window, 300
        // seconds by default.
        long rangeSeconds = alarmMetricMeta.getMetricInterval() < 60 ?
            secondMetricWindowRatio * AlarmQuerySecondMetricWindowSize :
            AlarmQueryMinuteMetricWindowSize;
        OffsetDateTime nowTime = OffsetDateTime.now();
        // With defaults, an interval of 10 and an unchanged window, a call at epoch second T
        // queries [T-90, T-30]: the end is held back 30 seconds and the range is 60.
        OffsetDateTime endTime = nowTime.minusSeconds(AlarmQueryMetricOffsetSeconds);
        OffsetDateTime startTime = endTime.minusSeconds(rangeSeconds);

        // minStep takes the configured window size, not the adapted one, and group-by comes from
        // the meta's comma-separated target labels.
        MetricQueryParam param = MetricQueryParam.builder()
            .metric(metric.getName())
            .prometheusLabels(this.mapMetricLabels(metric.getLabels()))
            .groupBy(this.groupByFromTargetLabels(alarmMetricMeta.getTargetLabels()))
            .startTime(startTime)
            .endTime(endTime)
            .interval(alarmMetricMeta.getMetricInterval())
            .minStep(alarmMetricMeta.getWindowSizeSeconds())
            .build();
        log.debug("queryMetric start, condition={}", param);

        try {
            List<OcpPrometheusQueryResult> results = metricQueryService.queryMetric(param);
            // Series without data are dropped, and each kept series is tagged with the query's
            // equality labels.
            List<SeriesMetricValues> metrics = results.stream()
                .filter(t -> CollectionUtils.isNotEmpty(t.getData()))
                .map(result -> prometheusResult2MetricValues(alarmMetricName, param.getPrometheusLabels(), result))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(metrics)) {
                log.debug("query metric result is empty, request {}", param);
            }
            // An empty list, not null, is returned when no series has data.
            return metrics;
        } catch (Exception ex) {
            String sb = "queryMetric failed"
                + ", condition=" + param
                + ", exceptionType=" + ex.getClass().getName()
                + ", message=" + ex.getMessage();
            throw new RuntimeException(sb, ex);
        }
    }


    // MetricExpression里面的Label不需要进行翻译，因为它已经是ocp-agent的label了
    private List<OcpPrometheusLabel> mapMetricLabels(MetricLabels metricLabels) {
        // Labels with null or empty values are left out, and every kept label becomes an equality
        // matcher.
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        for (String key : metricLabels.keySet()) {
            if (StringUtils.isEmpty(metricLabels.get(key))) {
                continue;
            }
            labels.add(OcpPrometheusLabel.builder()
                .labelKey(key)
                .labelMatch(VectorSelectorType.MATCH_EQ)
                .labelValue(metricLabels.get(key))
                .build());
        }
        return labels;
    }

    private List<String> groupByFromTargetLabels(String targetLabels) {
        // Splits on commas without trimming, so "a, b" yields "a" and " b"; an empty string yields
        // a single empty group-by label.
        return Lists.newArrayList(targetLabels.split(","));
    }

    /**
     * This and the two range-style queries below throw for any input.
     */
    @Override
    public List<SeriesMetricValues> sections(Metric metric, Long timestamp) {
        // not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SeriesMetricValues> series(Metric metric, Long start, Long end) {
        // not implemented
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SeriesMetricValues> ranges(Metric metric, Long start, Long end, Long step) {
        // not implemented
        throw new UnsupportedOperationException();
    }

    private IMetricMetaMapping createMetricMetaMapping(OcpAlarmMetaService ocpAlarmMetaService) {
        // Fetches metas with all three filter arguments null and indexes them by alarm metric
        // name.
        List<OcpAlarmMetricMeta> metas = ocpAlarmMetaService.fetchAlarmMetricsMetas(null, null, null).getContents();
        log.info("createMetricMetaMapping done, metasCount={}", metas.size());
        // Maps.uniqueIndex throws on a duplicate or null alarm metric name. The returned mapping
        // is the index's get method, so an unknown name maps to null.
        return Maps.uniqueIndex(metas, OcpAlarmMetricMeta::getAlarmMetric)::get;
    }

    private SeriesMetricValues prometheusResult2MetricValues(String alarmMetricName, List<OcpPrometheusLabel> labels,
        OcpPrometheusQueryResult result) {
        OcpPrometheusMeasurement measurement = result.getMeasurement();
        // 要添加ocpPrometheusLabel上的label，这个是query的时候有添加
        Map<String, String> metricLabels = Maps.newHashMap(measurement.getLabels());
        // Query labels are applied after the measurement's own labels, so they win on a key clash;
        // two query labels with the same key make Collectors.toMap throw IllegalStateException.
        metricLabels.putAll(
            labels.stream().collect(Collectors.toMap(OcpPrometheusLabel::getLabelKey, OcpPrometheusLabel::getLabelValue)));
        Metric metricForBuildValue = new Metric(alarmMetricName, metricLabels);

        // Each data point is copied as its timestamp and value, in the order returned.
        List<ValueData> values = result.getData().stream()
            .map(data -> new ValueData(data.getTimestamp(), data.getValue()))
            .collect(Collectors.toList());
        SeriesMetricValues metricValues = new SeriesMetricValues();
        metricValues.setMetric(metricForBuildValue);
        metricValues.setData(values);
        return metricValues;
    }

}
