/*
 * Carries the parameters of one metric query for alarm detection: metric and grouping,
 * aggregation, window and interval, time range, label filters, route and batch labels.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates accessors, equals, hashCode, a builder and both constructors; unset fields stay
 * null.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class QueryMetricRequest {
    String alarmType;
    String metric;
    String alarmMetric;
    List<String> groupByLabels;
    String aggregateRules;
    Long windowSize;   // 窗口大小
    Long interval;     // 检测间隔

    // 起止时间（秒）
    Long startTimeSecond;
    Long endTimeSecond;
    List<OcpPrometheusLabel> prometheusLabels;
    QueryRouteType routeType;

    // 批量查询使用
    private List<BatchQueryMetricLabels> batchQueryMetricLabels;

    private Long alarmTemplateId;
}
