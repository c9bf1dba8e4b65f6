/*
 * Value object pairing an aggregation function with the sample field it reduces.
 */
package com.veldevel.ocp.alarm.core.detect.sqlaggregate;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SqlAggregateExpression {
    /**
     * 聚合表达式
     */
    private SqlExpressionType sqlExpressionType;

    /**
     * 需要聚合的字段
     */
    private String field;
}
