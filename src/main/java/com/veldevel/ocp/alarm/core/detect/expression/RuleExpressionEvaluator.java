/*
 * Lombok data holder for one parsed rule expression and its evaluator; the transient evaluator is
 * skipped by Java serialization.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import lombok.Data;

@Data
public class RuleExpressionEvaluator {
    private String metricName;
    private String operator;
    private Double matchValue;
    private Integer alarmLevel;
    private transient IExpressionEvaluator expressionEvaluator;
}
