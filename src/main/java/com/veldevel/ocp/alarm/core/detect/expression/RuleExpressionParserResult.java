/*
 * Lombok data holder with the same fields as RuleExpressionEvaluator; its transient evaluator
 * skips Java serialization.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import lombok.Data;

@Data
public class RuleExpressionParserResult {
    private String metricName;
    private String operator;
    private Double matchValue;
    private Integer alarmLevel;
    private transient IExpressionEvaluator expressionEvaluator;
}
