/*
 * Turns stored sql aggregate rows into alarm metric series by reading them incrementally, with one
 * id cursor for each distinct request. snapshots builds or reuses the SqlMetricAggregate cached
 * for the request's alarm metric. It then reads the current maximum id, fetches at most
 * querySqlMetricLimit rows from the request's cursor narrowed to its sql alarm type, and
 * aggregates them. Once rows have been queried, a finally block advances the cursor. The alarm
 * metric meta index is loaded once at construction, and both concurrent maps live as long as the
 * instance.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.veldevel.ocp.alarm.core.detect.sqlaggregate.SqlAggregateMeta;
import com.veldevel.ocp.alarm.core.detect.sqlaggregate.SqlMetricAggregate;
import com.veldevel.ocp.alarm.helper.SqlAggregateMetaParser;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.alarm.model.SqlAlarmType;
import com.veldevel.ocp.alarm.service.OcpAlarmMetaService;
import com.veldevel.ocp.alarm.service.SqlAggregateDataService;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Queries sql aggregate data incrementally (by id) for each request and aggregates it into metric series through a
 * SqlMetricAggregate cached per alarm metric.
 */
@Slf4j
@SuppressWarnings("unused")
public class SqlMetricsQuery implements ISqlMetricQuery {

    /**
     * Lookup from alarm metric name to its meta, built once in the constructor and never
     * refreshed; an unknown name yields null.
     */
    private final IMetricMetaMapping metricMetaMapping;

    private final SqlAggregateDataService sqlAggregateDataService;
    /**
     * Upper bound on rows fetched per snapshots call, passed straight to the data service.
     */
    private final long querySqlMetricLimit;
    /**
     * One aggregate per alarm metric name; the first request for a name fixes its aggregate rules
     * and group-by labels for every later request with that name.
     */
    private Map<String, SqlMetricAggregate> sqlMetricAggregates = new ConcurrentHashMap<>();
    /**
     * Per request key, the id from which the next snapshots call queries.
     */
    private Map<String, Long> preStartId = new ConcurrentHashMap<>();

    public SqlMetricsQuery(OcpAlarmMetaService ocpAlarmMetaService,
                           SqlAggregateDataService sqlAggregateDataService,
                           long querySqlMetricLimit) {
        this.metricMetaMapping = createMetricMetaMapping(ocpAlarmMetaService);
        this.sqlAggregateDataService = sqlAggregateDataService;
        this.querySqlMetricLimit = querySqlMetricLimit;
    }

    private IMetricMetaMapping createMetricMetaMapping(OcpAlarmMetaService ocpAlarmMetaService) {
        // Null filters fetch every meta; Maps.uniqueIndex then throws if two metas share an alarm
        // metric or one has a null alarm metric.
        List<OcpAlarmMetricMeta> metas = ocpAlarmMetaService.fetchAlarmMetricsMetas(null, null, null).getContents();
        log.info("createMetricMetaMapping done, metasCount={}", metas.size());
        return Maps.uniqueIndex(metas, OcpAlarmMetricMeta::getAlarmMetric)::get;
    }

    private SqlMetricAggregate getAndBuildSqlMetricAggregate(QueryMetricRequest request) {
        SqlMetricAggregate sqlMetricAggregate = sqlMetricAggregates.get(request.getAlarmMetric());
        if (sqlMetricAggregate != null) {
            return sqlMetricAggregate;
        }

        // Builds the aggregate under a lock on the alarm metric string; a null aggregateRules
        // fails Validate.notNull with a NullPointerException before anything is cached.
        synchronized (request.getAlarmMetric()) {
            Validate.notNull(request.getAggregateRules(),
                String.format("alarm metric %s 's aggregateRules is null", request.getAlarmMetric()));
            SqlAggregateMeta sqlAggregateMeta =
                SqlAggregateMetaParser.parseSqlAggregateMetaEntityToDto(request.getAggregateRules(),
                    request.getGroupByLabels());
            sqlMetricAggregate = new SqlMetricAggregate();
            sqlMetricAggregate.setSqlAggregateMeta(sqlAggregateMeta);
            sqlMetricAggregates.put(request.getAlarmMetric(), sqlMetricAggregate);
        }
        return sqlMetricAggregate;
    }

    @Override
    public List<SeriesMetricValues> snapshots(QueryMetricRequest request) {
        SqlMetricAggregate sqlMetricAggregate = getAndBuildSqlMetricAggregate(request);
        Validate.notNull(sqlMetricAggregate,
            String.format("sqlMetricAggregate of alarmMetric %s should not be null", request.getAlarmMetric()));

        String requestUniqueKey = requestUniqueKey(request);
        Long currentMaxId = sqlAggregateDataService.querySqlAggregateMaxId();
        if (currentMaxId == null) {
            return Collections.emptyList();
        }

        // A key seen for the first time starts its cursor at the current maximum id instead of
        // zero.
        Long startId = preStartId.computeIfAbsent(requestUniqueKey, key -> currentMaxId);
        Long nextStartId = currentMaxId;
        Map<String, String> labelMap = request.getPrometheusLabels().stream().collect(
                Collectors.toMap(OcpPrometheusLabel::getLabelKey, OcpPrometheusLabel::getLabelValue));
        SqlAlarmType sqlAlarmType = SqlAlarmType.fromValue(labelMap.get("sql_alarm_type"));
        Validate.notNull(sqlAlarmType, String.format("sql alarm type %s is invalid", labelMap.get("sql_alarm_type")));
        // Quoted JSON key-value fragment naming the alarm type, handed to the service to narrow
        // the rows to that type.
        String likeWord = String.format("\"sql_alarm_type\":\"%s\"", sqlAlarmType.toString());
        List<SqlAggregateData> data = sqlAggregateDataService.querySqlAggregateDataByIdLower(startId, likeWord, querySqlMetricLimit);
        try {
            if (CollectionUtils.isEmpty(data)) {
                log.debug("metric: {}, startId: {}, data is empty.", requestUniqueKey, startId);
                return Collections.emptyList();
            }
            List<SeriesMetricValues> result =  sqlMetricAggregate.aggregate(request, data);
            // The cursor moves to the largest id in the batch, e.g. start 100 with rows 101 to 120
            // gives 120; this runs after aggregate, so an exception there leaves nextStartId at
            // currentMaxId.
            nextStartId = data.stream().max(Comparator.comparing(item -> item.getId())).get().getId();
            log.debug("metric: {}, startId: {}, nextStartId: {}, data.size: {}, aggregate result.size {}",
                    requestUniqueKey, startId, nextStartId, data.size(), result.size());
            return result;
        } finally {
            // Runs on every exit after the query, so an empty batch still moves the cursor to
            // currentMaxId, e.g. from 100 to 150, and the next call starts from 150.
            preStartId.put(requestUniqueKey, nextStartId);
        }
    }

    /**
     * Builds the cursor key from alarm type, sorted key-value label pairs and an optional template
     * id, so label order does not matter; e.g. type t, labels b=2 and a=1, template 7 give
     * "t,a-1,b-2,alarm_template_id-7".
     */
    @VisibleForTesting
    String requestUniqueKey(QueryMetricRequest request) {
        List<String> uniqueKeys = new ArrayList<>();
        uniqueKeys.add(request.getAlarmType());
        uniqueKeys.addAll(request.getPrometheusLabels().stream()
                .map(label -> String.format("%s-%s", label.getLabelKey(), label.getLabelValue()))
                .sorted()
                .collect(Collectors.toList()));
        if (request.getAlarmTemplateId() != null) {
            String alarmTemplateIdStr = "alarm_template_id-" + request.getAlarmTemplateId();
            uniqueKeys.add(alarmTemplateIdStr);
        }
        return String.join(",", uniqueKeys);
    }

}
