/*
 * Aggregates sql sample rows into alarm metric series. Rows are filtered by the request's equality
 * labels and grouped by the configured tags, and every configured expression reduces each group. A
 * group yields a series only when some expression's field equals the request metric name; that
 * value becomes the single point at the group's newest timestamp, and all aggregated values join
 * the labels. sqlAggregateMeta must be set before aggregate runs, since grouping and aggregation
 * both read it.
 */
package com.veldevel.ocp.alarm.core.detect.sqlaggregate;

import com.veldevel.ocp.alarm.core.detect.metrics.QueryMetricRequest;
import com.veldevel.ocp.alarm.model.SqlAggregateData;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Sql 的 AlarmMetric 聚合类
 * 透传 metric 的 labels 和 value
 * 按照 sql tags 内的不同维度分组聚合，每个分组对应一个告警事件
 */
@Slf4j
@Data
public class SqlMetricAggregate {
    private SqlAggregateMeta sqlAggregateMeta;
    /**
     * Whole-string match of an optional minus, digits, an optional dot and digits: "-3.5" and
     * "12." match, ".5" and "1e3" do not.
     */
    private final Pattern numericPattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");

    public List<SeriesMetricValues> aggregate(QueryMetricRequest request, List<SqlAggregateData> data) {
        // 结果
        List<SeriesMetricValues> metrics = new ArrayList<>();

        // 没有数据时返回结果
        if (CollectionUtils.isEmpty(data)) {
            return metrics;
        }

        // Only labels with the equality matcher become conditions; other matchers are ignored
        // here, and a repeated equality key makes toMap throw.
        String metricName = request.getMetric();
        // 所有 = 条件
        Map<String, String> labelMap = request.getPrometheusLabels().stream()
                .filter(label -> label.getLabelMatch().equals(VectorSelectorType.MATCH_EQ))
                .collect(Collectors.toMap(OcpPrometheusLabel::getLabelKey, OcpPrometheusLabel::getLabelValue));

        // filter 数据
        Map<String, List<SqlAggregateData>> groups =
                groupByTags(data.stream()
                    .filter(item -> isDataMatched(item, labelMap))
                    .collect(Collectors.toList()));

        for (String groupByKey : groups.keySet()) {
            List<SqlAggregateData> items = groups.get(groupByKey);
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }
            Map<String, Double> subAggregateResult = new HashMap<>();
            // Results are keyed by field, so two expressions on the same field keep only the later
            // result; unsupported types return null and are skipped.
            for (SqlAggregateExpression sqlAggregateExpression : sqlAggregateMeta.getSqlAggregateExpressions()) {
                Double aggrResult = aggregateByExpression(items, sqlAggregateExpression);
                if (aggrResult != null) {
                    subAggregateResult.put(sqlAggregateExpression.getField(), aggrResult);
                }
            }
            // 缺少 "metricName" 字段
            if (!subAggregateResult.containsKey(metricName)) {
                log.info("metric {} result is not found", metricName);
                continue;
            }
            // 结果封装成 metrics
            Map<String, String> labels = items.get(0).getTags();
            // Labels start from the first row's tags, and each aggregated value is added with at
            // most three decimals, e.g. 2.34567 becomes "2.346" and 3.0 becomes "3"; a field named
            // like a tag replaces that tag.
            subAggregateResult.forEach((key, value) -> labels.put(key, new DecimalFormat("#.###").format(value)));
            SeriesMetricValues metricValues = new SeriesMetricValues();
            // Groups reaching this line hold at least one row, so the max is present; the point
            // uses the newest timestamp in the group.
            Long maxTimestamp = items.stream().map(SqlAggregateData::getTimestamp).max(Long::compareTo).get();
            metricValues.setMetric(new Metric(metricName, labels));
            metricValues.setData(Collections.singletonList(new ValueData(maxTimestamp, subAggregateResult.get(metricName))));
            metrics.add(metricValues);
        }
        return metrics;
    }

    /**
     * 按照 groupByTags 对数据分组
     *
     * @param data 数据
     * @return 分组 key 到数据列表的 map
     */
    private Map<String, List<SqlAggregateData>> groupByTags(List<SqlAggregateData> data) {
        // Rows with an equal group key share one list, so rows lacking every group-by tag all land
        // in one group; HashMap leaves the output order of groups unspecified.
        Map<String, List<SqlAggregateData>> result = new HashMap<>();

        for (SqlAggregateData item : data) {
            String groupByKey = getGroupByKey(item, sqlAggregateMeta.getGroupByTags());
            result.compute(groupByKey, (key, groupByList) -> {
                if (CollectionUtils.isEmpty(groupByList)) {
                    groupByList = new ArrayList<>();
                }
                groupByList.add(item);
                return groupByList;
            });
        }
        return result;
    }

    /**
     * 指标聚合策略
     *
     * @param data                     数据
     * @param sqlAggregateExpression 表达式
     * @return 聚合结果
     */
    private Double aggregateByExpression(List<SqlAggregateData> data,
                                         SqlAggregateExpression sqlAggregateExpression) {
        SqlExpressionType sqlExpressionType = sqlAggregateExpression.getSqlExpressionType();
        String field = sqlAggregateExpression.getField();
        // A row missing the field counts as 0, so it lowers AVG and can set MIN; e.g. values 4 and
        // missing give AVG 2 and MIN 0, while COUNT counts every row in the group.
        DoubleSummaryStatistics stats = data.stream().mapToDouble(item -> {
            Double value = item.getFields().get(field);
            return value != null ? value : 0;
        }).summaryStatistics();
        // A null expression type makes the switch throw NullPointerException.
        switch (sqlExpressionType) {
            case AVG:
                return stats.getAverage();
            case MAX:
                return stats.getMax();
            case MIN:
                return stats.getMin();
            case SUM:
                return stats.getSum();
            case COUNT:
                return (double) stats.getCount();
            default:
                log.debug("sqlExpressionType {} is not surpported.", sqlExpressionType);
                return null;
        }
    }

    /**
     * Get key to group SqlAggregateData list, for detail see groupByTags method
     *
     * @param data the SqlAggregateData
     * @param keys tag keys to group by
     * @return a string represent a group key
     */
    public String getGroupByKey(SqlAggregateData data, List<String> keys) {
        // Follows the order of keys and skips tags the row lacks; e.g. keys db,user with tags
        // {db=a} give "db:a".
        List<String> pairs = new ArrayList<>();

        for (String key : keys) {
            if (!data.getTags().containsKey(key)) {
                continue;
            }
            String value = data.getTags().get(key);
            pairs.add(String.format("%s:%s", key, value));
        }
        return String.join(",", pairs);
    }

    /**
     * 获取分组标签
     *
     * @param data 数据
     * @param keys key
     * @return 分组标签
     */
    public Map<String, String> getGroupByLabels(SqlAggregateData data, List<String> keys) {
        // Same selection as getGroupByKey but returned as a tag map, e.g. keys db,user with tags
        // {db=a,host=h} give {db=a}.
        Map<String, String> labels = new HashMap<>();

        for (String key : keys) {
            if (!data.getTags().containsKey(key)) {
                continue;
            }

            String value = data.getTags().get(key);
            labels.put(key, value);
        }
        return labels;
    }

    /**
     * Every condition must hold: the key must exist in tags or fields, a tag must equal the value
     * exactly, and a field must equal it numerically when the value is numeric. For example, field
     * cost 5.0 matches "5", while a non-numeric value on a field is not compared. Empty conditions
     * match every row.
     */
    public Boolean isDataMatched(SqlAggregateData data, Map<String, String> conditions) {
        for (String key : conditions.keySet()) {
            // key not contains in tags and fields
            if (!data.getTags().containsKey(key) && !data.getFields().containsKey(key)) {
                return false;
            }
            // value not match
            if (data.getTags().containsKey(key) && !data.getTags().get(key).equals(conditions.get(key))) {
                return false;
            }
            if (data.getFields().containsKey(key) && isNumeric(conditions.get(key))
                && Double.valueOf(conditions.get(key)).compareTo(data.getFields().get(key)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws NullPointerException for a null value.
     */
    private Boolean isNumeric(String val) {
        return numericPattern.matcher(val).matches();
    }
}
