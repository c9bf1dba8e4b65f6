package com.veldevel.ocp.alarm.core.detect.expression;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

/**
 * Evaluates one comparison against all points of one series.
 */
@FunctionalInterface
public interface IExpressionEvaluator {

    ExpressionEvaluateResult evaluate(SeriesMetricValues metricValues);

}
