/*
 * Turns a comma-separated rule string such as "sum(cpu),max(mem)" into a SqlAggregateMeta holding
 * one expression per rule plus the given group-by labels. Each rule is split into a function name,
 * mapped through SqlExpressionType.fromValue, and a field name. A malformed rule or an unknown
 * function makes Validate throw, so nothing partial is returned.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.core.detect.sqlaggregate.SqlAggregateExpression;
import com.veldevel.ocp.alarm.core.detect.sqlaggregate.SqlAggregateMeta;
import com.veldevel.ocp.alarm.core.detect.sqlaggregate.SqlExpressionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class SqlAggregateMetaParser {

    public static SqlAggregateMeta parseSqlAggregateMetaEntityToDto(String aggregateRules, List<String> gbLabels) {
        SqlAggregateMeta sqlAggregateMeta = new SqlAggregateMeta();
        // A comma inside a rule's argument splits the rule itself: "avg(a, b)" becomes "avg(a" and
        // " b)", and the second piece fails the '(' check.
        String[] rules = aggregateRules.split(",");
        List<SqlAggregateExpression> sqlAggregateExpressions = new ArrayList<>();
        for (String rule : rules) {
            sqlAggregateExpressions.add(parseRuleToSqlAggregateExpression(rule));
        }
        sqlAggregateMeta.setSqlAggregateExpressions(sqlAggregateExpressions);
        sqlAggregateMeta.setGroupByTags(gbLabels);
        return sqlAggregateMeta;
    }


    private static SqlAggregateExpression parseRuleToSqlAggregateExpression(String rule) {
        // Example: " sum(cpu) " is trimmed, loses ")" and splits into ["sum", "cpu"].
        // "max(abs(x))" gives three parts and is rejected, and "count()" gives only ["count"]
        // because trailing empty strings are dropped.
        String[] array = rule.trim()
                .replace(")", "")
                .split("\\(");
        Validate.isTrue(2 == array.length, "expression should contain (");
        SqlExpressionType sqlExpressionType = SqlExpressionType.fromValue(array[0]);
        Validate.notNull(sqlExpressionType, String.format("parse %s to SqlExpressionType failed", array[0]));
        return SqlAggregateExpression.builder()
                .sqlExpressionType(sqlExpressionType)
                .field(array[1])
                .build();
    }

}
