/*
 * Contract for alarm conditions that may be nested: each one reports its metrics and thresholds,
 * builds an evaluator from a duration, and evaluates snapshots keyed by metric name.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Expression {

    MultiExpressionSymbol symbol();

    String expression(int deep);

    Set<String> metrics();

    Map<String, Double> metricThreshold();

    void initEvaluator(Integer durationSeconds);

    MultiExpressionEvaluateResult evaluate(Map<String, List<SeriesMetricValues>> metricSnapshots);

    List<Expression> subExpressions();

}
