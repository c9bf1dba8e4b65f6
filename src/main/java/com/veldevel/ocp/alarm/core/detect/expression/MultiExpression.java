/*
 * Holds a tree whose leaves are comparisons and whose inner nodes join children with one logical
 * symbol. Every operation recurses over the children: initEvaluator hands the duration down,
 * metrics and metricThreshold merge the children's sets and maps in order, expression renders the
 * text with parentheses by depth, and evaluate runs all children against the same snapshots and
 * combines their match flags, per-series results and messages.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sub-expressions joined by one logical symbol. A parsed rule expression is always one of these;
 * a single comparison gives one sub-expression and no symbol.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultiExpression implements Expression {

    private MultiExpressionSymbol symbol;

    private List<Expression> subExpressions = new ArrayList<>();

    @Override
    public MultiExpressionSymbol symbol() {
        return symbol;
    }

    @Override
    public List<Expression> subExpressions() {
        return subExpressions;
    }

    /**
     * All comparisons of the tree, left to right.
     */
    public List<BaseExpression> getBaseExpressions() {
        // Depth-first, so comparisons come out in the order they appear in the text.
        List<BaseExpression> result = new ArrayList<>();
        collectBaseExpressions(this, result);
        return result;
    }

    private static void collectBaseExpressions(Expression expression, List<BaseExpression> result) {
        if (expression instanceof BaseExpression) {
            result.add((BaseExpression) expression);
            return;
        }
        // A node without a children list ends that branch.
        if (expression.subExpressions() == null) {
            return;
        }
        for (Expression sub : expression.subExpressions()) {
            collectBaseExpressions(sub, result);
        }
    }

    @Override
    public void initEvaluator(Integer durationSeconds) {
        for (Expression sub : subExpressions) {
            sub.initEvaluator(durationSeconds);
        }
    }

    /**
     * Text of the expression; a combination below the top level (deep > 0) is put in parentheses.
     */
    @Override
    public String expression(int deep) {
        // A single child is rendered at the same depth, so it gets no extra parentheses.
        if (subExpressions.size() == 1) {
            return subExpressions.get(0).expression(deep);
        }
        // A null symbol is written with the AND text.
        String joiner = " " + (symbol == null ? MultiExpressionSymbol.AND : symbol).getValue() + " ";
        // Example: "(a > 1 and b < 2) or c == 0": the top OR at depth 0 renders its children at
        // depth 1, so only the inner AND is wrapped.
        String text = subExpressions.stream().map(t -> t.expression(deep + 1)).collect(Collectors.joining(joiner));
        return deep > 0 ? "(" + text + ")" : text;
    }

    @Override
    public String toString() {
        return expression(0);
    }

    @Override
    public Set<String> metrics() {
        // The set drops duplicates and keeps the order of first appearance.
        Set<String> metrics = new LinkedHashSet<>();
        for (Expression sub : subExpressions) {
            metrics.addAll(sub.metrics());
        }
        return metrics;
    }

    @Override
    public Map<String, Double> metricThreshold() {
        Map<String, Double> thresholds = new LinkedHashMap<>();
        for (Expression sub : subExpressions) {
            // A metric used in several comparisons keeps the threshold of the last one.
            thresholds.putAll(sub.metricThreshold());
        }
        return thresholds;
    }

    /**
     * Every sub-expression is evaluated, so the results of all series are kept for labelling; "and"
     * matches when all match, "or" (and a single sub-expression) when any matches.
     */
    @Override
    public MultiExpressionEvaluateResult evaluate(Map<String, List<SeriesMetricValues>> metricSnapshots) {
        MultiExpressionEvaluateResult result = new MultiExpressionEvaluateResult();
        Map<String, List<ExpressionEvaluateResult>> evaluateResults = new HashMap<>();
        List<String> messages = new ArrayList<>();
        // Starts false for an empty list, so an empty expression never matches.
        boolean allMatched = !subExpressions.isEmpty();
        boolean anyMatched = false;
        for (Expression sub : subExpressions) {
            MultiExpressionEvaluateResult subResult = sub.evaluate(metricSnapshots);
            boolean matched = Boolean.TRUE.equals(subResult.getMatched());
            allMatched = allMatched && matched;
            anyMatched = anyMatched || matched;
            if (subResult.getMetricEvaluateResults() != null) {
                // Results of all children are merged per expression key, lists appended.
                subResult.getMetricEvaluateResults().forEach((expr, list) ->
                        evaluateResults.computeIfAbsent(expr, t -> new ArrayList<>()).addAll(list));
            }
            if (subResult.getMessage() != null) {
                messages.add(subResult.getMessage());
            }
        }
        // All-match applies only for AND; any other symbol, including null, uses any-match.
        boolean matched = MultiExpressionSymbol.AND.equals(symbol) ? allMatched : anyMatched;
        result.setMatched(matched);
        result.setMetricSnapshots(metricSnapshots);
        result.setMetricEvaluateResults(evaluateResults);
        result.setIsContainValidValue(evaluateResults.values().stream()
                .flatMap(List::stream)
                .anyMatch(t -> t.getValueCount() > 0));
        if (!messages.isEmpty()) {
            // Child messages are joined with "; " in child order.
            result.setMessage(String.join("; ", messages));
        }
        return result;
    }
}
