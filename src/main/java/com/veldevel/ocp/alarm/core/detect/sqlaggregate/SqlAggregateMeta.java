/*
 * Holds the tag names used to group sql sample rows and the aggregations applied to each group.
 */
package com.veldevel.ocp.alarm.core.detect.sqlaggregate;

import java.util.List;

import lombok.Data;

@Data
public class SqlAggregateMeta {
    /**
     * 分组规则，支持 tags 中的所有字段
     */
    private List<String> groupByTags;

    /**
     * 聚合表达式，支持 min/max/average/count/sum
     */
    private List<SqlAggregateExpression> sqlAggregateExpressions;
}
