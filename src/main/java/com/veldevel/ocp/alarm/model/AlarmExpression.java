package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionSymbol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.util.CollectionUtils;

/**
 * The condition of a metric detect rule as a tree. A node with sub-expressions joins them with its
 * logic symbol (and/or); a node without is one comparison "metric symbol threshold", e.g.
 * "cpu_usage > 80".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmExpression {

    /**
     * How the sub-expressions are joined; AND when not given.
     */
    private MultiExpressionSymbol logicSymbol;

    private List<AlarmExpression> subExpressions;

    private String metric;

    /**
     * Comparison operator, one of == = != > >= < <=.
     */
    private String symbol;

    /**
     * Threshold as written, e.g. "80" or "-0.5".
     */
    private String threshold;

    /**
     * @return the metrics of all comparisons, each once, in the order they appear
     */
    @JsonIgnore
    public List<String> getAllMetric() {
        Set<String> metrics = new LinkedHashSet<>();
        collectMetrics(this, metrics);
        return new ArrayList<>(metrics);
    }

    private static void collectMetrics(AlarmExpression expression, Set<String> metrics) {
        if (CollectionUtils.isEmpty(expression.getSubExpressions())) {
            metrics.add(expression.getMetric());
            return;
        }
        expression.getSubExpressions().forEach(sub -> collectMetrics(sub, metrics));
    }

    /**
     * Renders the expression as text that the rule expression parser reads back.
     *
     * @param expression the expression
     * @param deep the level of the expression, 1 at the top; a combination below the top is put
     *        in parentheses
     * @return e.g. "a > 1 and (b < 2 or c >= 3)"
     */
    public static String expr(AlarmExpression expression, int deep) {
        List<AlarmExpression> subExpressions = expression.getSubExpressions();
        if (CollectionUtils.isEmpty(subExpressions)) {
            return expression.getMetric() + " " + expression.getSymbol() + " " + expression.getThreshold();
        }
        if (subExpressions.size() == 1) {
            return expr(subExpressions.get(0), deep);
        }
        MultiExpressionSymbol logic = expression.getLogicSymbol() == null ? MultiExpressionSymbol.AND
                : expression.getLogicSymbol();
        String text = subExpressions.stream().map(sub -> expr(sub, deep + 1))
                .collect(Collectors.joining(" " + logic.getValue() + " "));
        return deep > 1 ? "(" + text + ")" : text;
    }
}
