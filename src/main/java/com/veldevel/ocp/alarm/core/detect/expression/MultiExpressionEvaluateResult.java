/*
 * Lombok data holder for the outcome of evaluating several rule expressions: per-metric snapshots
 * and results, overall match, valid-value flag, message and level.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class MultiExpressionEvaluateResult {

    private Map<String, List<SeriesMetricValues>> metricSnapshots;

    private Map<String, List<ExpressionEvaluateResult>> metricEvaluateResults;

    private Boolean matched;

    private Boolean isContainValidValue;

    private String message;

    Integer level;

}
