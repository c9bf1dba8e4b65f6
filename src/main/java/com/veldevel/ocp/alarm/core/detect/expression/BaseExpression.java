/*
 * A single alarm condition "metric symbol threshold" that checks each series of its metric against
 * the threshold. initEvaluator must run before evaluate, because evaluate calls the evaluator it
 * builds. The condition counts as matched when at least one series matches. It has no children, so
 * symbol and subExpressions return null. In JSON, the evaluator and the composed expression string
 * are written, while the three parts are ignored.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
public class BaseExpression implements Expression {

    @JsonIgnore
    private String metric;
    @JsonIgnore
    private String symbol;
    @JsonIgnore
    private String threshold;
    private RuleExpressionEvaluator evaluator;

    /**
     * Leaves the evaluator null, so initEvaluator is still needed before evaluate.
     */
    public BaseExpression(String metric, String symbol, String threshold) {
        this.metric = metric;
        this.symbol = symbol;
        this.threshold = threshold;
    }

    @Override
    public MultiExpressionSymbol symbol() {
        return null;
    }

    @Override
    public List<Expression> subExpressions() {
        return null;
    }

    @Override
    public void initEvaluator(Integer durationSeconds) {
        this.evaluator = RuleExpressionParser.parse(metric, symbol, threshold, durationSeconds, 1, 1.0);
    }

    @Override
    public String expression(int deep) {
        return metric + " " + symbol + " " + threshold;
    }

    @JsonProperty("expression")
    public String expression() {
        return metric + " " + symbol + " " + threshold;
    }

    @Override
    public Set<String> metrics() {
        return Collections.singleton(metric);
    }

    @Override
    public Map<String, Double> metricThreshold() {
        // A threshold that fails to parse, null included, is logged and reported as 0.0. For
        // example, "abc" maps the metric to 0.0.
        double value = 0;
        try {
            value = Double.parseDouble(threshold);
        } catch (Exception e) {
            log.error("parse {} failed", threshold, e);
        }
        return ImmutableMap.of(metric, value);
    }

    @Override
    public MultiExpressionEvaluateResult evaluate(Map<String, List<SeriesMetricValues>> metricSnapshots) {
        MultiExpressionEvaluateResult result = new MultiExpressionEvaluateResult();
        result.setMetricEvaluateResults(new HashMap<>());
        result.setMatched(false);
        String expr = expression(0);
        // A missing key and an empty list both end as not matched, with a message explaining why.
        List<SeriesMetricValues> snapshots = metricSnapshots.get(metric);
        if (CollectionUtils.isEmpty(snapshots)) {
            String message = "expression " + expr + ", snapshots is empty, not matched";
            log.debug(message);
            result.setMessage(message);
            return result;
        }
        for (SeriesMetricValues valueData : snapshots) {
            ExpressionEvaluateResult evaluateResult = evaluator.getExpressionEvaluator().evaluate(valueData);
            // Every series result is stored under the expression text, so the map has a single key
            // holding one result per series.
            result.getMetricEvaluateResults().computeIfAbsent(expr, t -> new ArrayList<>());
            result.getMetricEvaluateResults().get(expr).add(evaluateResult);
        }
        long matchedCount = result.getMetricEvaluateResults().get(expr).stream()
                .filter(ExpressionEvaluateResult::isMatch).count();
        // Matched only when at least one series result is a match. For example, 3 series with 1
        // match sets matched to true.
        if (matchedCount <= 0) {
            String message = String.format("expression %s, snapshots matched count is 0", expr);
            log.debug(message);
            result.setMessage(message);
            return result;
        }
        result.setMatched(true);
        return result;
    }
}
