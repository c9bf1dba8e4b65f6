/*
 * Turns alarm metrics and an alarm target into query requests, then runs those requests and
 * collects series values keyed by metric name. buildQueryMetricRequest looks up each metric's meta
 * in the map given at construction. It merges the meta expression's labels with the metric's own,
 * sets a time range that ends an offset before now, and attaches cluster-id batch labels taken
 * from the target. snapshots splits requests by meta type, sends SQL audit ones one at a time to
 * the SQL query and metric ones as a single batch to the metric query, and merges both result
 * maps. Both paths read the same meta map, so every request's alarm metric needs an entry there.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.core.detect.metrics.BatchQueryMetricLabels;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.ISqlMetricQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.MetricExpressionParser;
import com.veldevel.ocp.alarm.core.detect.metrics.QueryMetricRequest;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetaType;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;
import com.veldevel.ocp.monitor.util.MonitorPropertyUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class MetricsQuery {

    private final String alarmType;
    private final Long alarmTemplateId;
    /**
     * Meta per alarm metric name. A name missing here makes request building fail validation and
     * makes snapshots fail when it reads the meta type.
     */
    private final Map<String, OcpAlarmMetricMeta> alarmMetricMetas;
    /**
     * Receives all metric-type requests together in one call.
     */
    private final IMetricsQuery metricsQuery;
    /**
     * Receives SQL audit requests one request per call.
     */
    private final ISqlMetricQuery sqlMetricsQuery;

    public MetricsQuery(String alarmType, Map<String, OcpAlarmMetricMeta> alarmMetricMetas,
            IMetricsQuery metricsQuery, ISqlMetricQuery sqlMetricsQuery) {
        this.alarmType = alarmType;
        this.alarmMetricMetas = alarmMetricMetas;
        this.metricsQuery = metricsQuery;
        this.sqlMetricsQuery = sqlMetricsQuery;
        // Without a template id, 0 is stored and copied into every request this instance builds.
        this.alarmTemplateId = 0L;
    }

    public MetricsQuery(String alarmType, Map<String, OcpAlarmMetricMeta> alarmMetricMetas,
            IMetricsQuery metricsQuery, ISqlMetricQuery sqlMetricsQuery, Long alarmTemplateId) {
        this.alarmType = alarmType;
        this.alarmMetricMetas = alarmMetricMetas;
        this.metricsQuery = metricsQuery;
        this.sqlMetricsQuery = sqlMetricsQuery;
        this.alarmTemplateId = alarmTemplateId;
    }

    /**
     * Requests whose meta type is neither SQL_AUDIT nor METRIC are dropped with no result entry.
     * An empty list calls neither query and returns an empty map. The SQL audit results are added
     * first, so a key returned by both queries ends up with the metric query's values.
     */
    public Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> requests) {
        List<QueryMetricRequest> sqlAuditRequest = new ArrayList<>();
        List<QueryMetricRequest> metricRequests = new ArrayList<>();
        for (QueryMetricRequest request : requests) {
            OcpAlarmMetricMeta alarmMetricMeta = this.alarmMetricMetas.get(request.getAlarmMetric());
            if (OcpAlarmMetricMetaType.SQL_AUDIT.equals(alarmMetricMeta.getMetaType())) {
                sqlAuditRequest.add(request);
            } else if (OcpAlarmMetricMetaType.METRIC.equals(alarmMetricMeta.getMetaType())) {
                metricRequests.add(request);
            }
        }
        Map<String, List<SeriesMetricValues>> result = new HashMap<>();
        if (CollectionUtils.isNotEmpty(sqlAuditRequest)) {
            result.putAll(sqlAuditSnapshots(sqlAuditRequest));
        }
        if (CollectionUtils.isNotEmpty(metricRequests)) {
            result.putAll(this.metricsQuery.snapshots(metricRequests));
        }
        return result;
    }

    /**
     * Results are keyed by the request's parsed metric name, not its alarm metric name, so two
     * requests with the same metric name keep only the later one's series.
     */
    private Map<String, List<SeriesMetricValues>> sqlAuditSnapshots(List<QueryMetricRequest> requests) {
        Map<String, List<SeriesMetricValues>> result = new HashMap<>();
        for (QueryMetricRequest request : requests) {
            List<SeriesMetricValues> metricSnapshot = this.sqlMetricsQuery.snapshots(request);
            result.put(request.getMetric(), metricSnapshot);
        }
        return result;
    }

    public List<QueryMetricRequest> buildQueryMetricRequest(OffsetDateTime now, List<Metric> metrics,
            AlarmTarget alarmTarget) {
        log.debug("Build query metric, now={}, metric={}, alarmTarget={}", now, JsonUtils.toJsonString(metrics),
                JsonUtils.toJsonString(alarmTarget));
        List<QueryMetricRequest> requests = new ArrayList<>();
        // Batch labels depend only on the target, so they are built once and shared by every
        // request in the list.
        List<BatchQueryMetricLabels> batchQueryLabels = alarmTarget2BatchQueryLabels(alarmTarget);
        for (Metric metric : metrics) {
            QueryMetricRequest request = parseAlarmMetricToMetric(now, metric, batchQueryLabels);
            requests.add(request);
        }
        return requests;
    }

    /**
     * Builds one request whose range is [end - range, end]. The end is now minus the configured
     * offset. The range is the adapted window times a ratio times a second- or minute-metric
     * factor.
     */
    private QueryMetricRequest parseAlarmMetricToMetric(OffsetDateTime now, Metric alarmMetric,
            List<BatchQueryMetricLabels> batchQueryMetricLabels) {
        String alarmMetricName = alarmMetric.getName();
        OcpAlarmMetricMeta alarmMetricMeta = alarmMetricMetas.get(alarmMetricName);
        // Fails with a NullPointerException carrying the metric name when no meta is registered
        // for it.
        Validate.notNull(alarmMetricMeta, "alarmMetricMeta not found for alarmMetricName=" + alarmMetricName);
        Metric metric = newMetricExtendLabels(alarmMetric, alarmMetricMeta.getMetricExpression());
        // The property manager is looked up from the bean context on each call, so changed
        // property values take effect on the next request.
        AlarmPropertyManager alarmPropertyManager = BeanUtils.getBean(AlarmPropertyManager.class);
        long endTimeSecond =
                now.toInstant().getEpochSecond() - alarmPropertyManager.getAlarmQueryMetricOffsetSeconds();
        long windowSize = MonitorPropertyUtils.getAdaptedIntervalOrStep(alarmMetricMeta.getWindowSizeSeconds());
        // Ratio is 1 when adapting leaves the window unchanged and 3 otherwise. For example, a
        // meta window of 30 adapted to 60 gives ratio 3, so the range starts from 60 * 3 = 180
        // before the factor is applied.
        int secondMetricWindowRatio =
                windowSize == alarmMetricMeta.getWindowSizeSeconds() ? 1 : 3;
        long rangeSeconds;
        // Metrics sampled more often than once a minute use the second-metric factor. For example,
        // with window 60, ratio 1 and a factor of 5, the range is 300 and start = end - 300.
        if (alarmMetricMeta.getMetricInterval() < 60) {
            rangeSeconds = windowSize * secondMetricWindowRatio
                    * alarmPropertyManager.getAlarmQuerySecondMetricWindowRatio();
        } else {
            rangeSeconds = windowSize * secondMetricWindowRatio
                    * alarmPropertyManager.getAlarmQueryMinuteMetricWindowRatio();
        }
        long startTimeSecond = endTimeSecond - rangeSeconds;

        // Labels whose value is null or empty are left out of the matchers.
        List<OcpPrometheusLabel> ocpPrometheusLabels = mapMetricLabels(metric.getLabels());
        return QueryMetricRequest.builder().alarmType(this.alarmType)
                .metric(metric.getName()).alarmMetric(alarmMetricName).prometheusLabels(ocpPrometheusLabels)
                .groupByLabels(Arrays.stream(alarmMetricMeta.getTargetLabels().split(","))
                .map(String::trim).collect(Collectors.toList()))
                .aggregateRules(alarmMetricMeta.getAggregateRules()).startTimeSecond(startTimeSecond)
                .endTimeSecond(endTimeSecond).interval(alarmMetricMeta.getMetricInterval())
                .windowSize(windowSize).batchQueryMetricLabels(batchQueryMetricLabels)
                .routeType(alarmMetricMeta.getRouteType()).alarmTemplateId(this.alarmTemplateId).build();
    }

    /**
     * The expression's own labels are parsed first, then the alarm metric's labels are written
     * over them, so on a shared key the alarm metric's value wins. This needs the parsed metric's
     * label map to accept puts.
     */
    private Metric newMetricExtendLabels(Metric alarmMetric, String expression) {
        Metric metric = MetricExpressionParser.parse(expression);
        metric.getLabels().putAll(alarmMetric.getLabels());
        return metric;
    }

    /**
     * Each non-empty label becomes an equality matcher, in the map's key order.
     */
    private List<OcpPrometheusLabel> mapMetricLabels(MetricLabels metricLabels) {
        List<OcpPrometheusLabel> labels = new ArrayList<>();
        for (String key : metricLabels.keySet()) {
            if (!StringUtils.isEmpty(metricLabels.get(key))) {
                labels.add(OcpPrometheusLabel.builder().labelKey(key).labelMatch(VectorSelectorType.MATCH_EQ)
                        .labelValue(metricLabels.get(key)).build());
            }
        }
        return labels;
    }

    /**
     * Returns either an empty list or exactly one entry holding the target clusters' ids under a
     * label key chosen by app type.
     */
    @VisibleForTesting
    List<BatchQueryMetricLabels> alarmTarget2BatchQueryLabels(AlarmTarget target) {
        List<BatchQueryMetricLabels> batchQueryLabels = new ArrayList<>();
        // A null target or one with no include targets gives no batch labels, so the request
        // carries none.
        if (target == null || CollectionUtils.isEmpty(target.getIncludeTargets())) {
            return batchQueryLabels;
        }
        OcpAppType app = target.getAppType();
        OcpAlarmScope scope = target.getScope();
        // Passes only for OBPROXY, BINLOG, LOG_SERVICE and OCEANBASE outside the ARBITRATION
        // scope. Scope is checked only for OCEANBASE.
        if (!(app.equals(OcpAppType.OBPROXY)
                || (app.equals(OcpAppType.OCEANBASE) && !scope.equals(OcpAlarmScope.ARBITRATION)))
                && !app.equals(OcpAppType.BINLOG) && !app.equals(OcpAppType.LOG_SERVICE)) {
            return batchQueryLabels;
        }
        // Include targets with no cluster id are skipped, and the set removes repeated ids. If
        // every id is null, the entry below is still added with an empty value list.
        Set<String> originClusterIds = target.getIncludeTargets().stream()
                .filter(t -> t.getCluster().getObClusterId() != null)
                .map(t -> t.getCluster().getObClusterId().toString()).collect(Collectors.toSet());
        String labelKey = "";

        // Each of the four app types that pass the check above gets its own cluster-id label key.
        switch (app) {
            case OCEANBASE:
                labelKey = "ob_cluster_id";
                break;
            case BINLOG:
                labelKey = "binlog_cluster_id";
                break;
            case LOG_SERVICE:
                labelKey = "logservice_cluster_id";
                break;
            case OBPROXY:
                labelKey = "obproxy_cluster_id";
                break;
            default:
                log.warn("unknown appType!");
                labelKey = "0";
        }

        // The entry has no fixed labels, only the key and the ids. The ids' order follows set
        // iteration and is not defined.
        batchQueryLabels.add(BatchQueryMetricLabels.builder()
                .prometheusLabels(Collections.emptyList())
                .batchQueryLabelKey(labelKey)
                .batchQueryLabelValues(new ArrayList<>(originClusterIds))
                .build());
        return batchQueryLabels;
    }

}
