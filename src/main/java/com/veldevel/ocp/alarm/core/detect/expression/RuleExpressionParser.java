/*
 * Turns a metric name, comparison symbol and threshold text into a RuleExpressionEvaluator that
 * checks one series of samples. parse validates the symbol and threshold, picks a comparison
 * lambda, and stores a closure that calls evaluate with every parse argument. evaluate counts
 * valid samples and matching ones, then decides the match by count when there is no duration and
 * by ratio otherwise.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class RuleExpressionParser {

    /**
     * Nothing is evaluated here; durationSeconds, matchedCountThreshold and
     * matchedPercentThreshold are only used later, and each must be non-null then because evaluate
     * unboxes or dereferences them. alarmLevel is left unset.
     */
    public static RuleExpressionEvaluator parse(String metric, String symbolStr, String threshold, Integer durationSeconds,
            Integer matchedCountThreshold, Double matchedPercentThreshold) {
        ExpressionSymbol symbol = ExpressionSymbol.fromValue(symbolStr);
        // Commons Lang Validate.notNull throws NullPointerException with this message when
        // fromValue finds no symbol.
        Validate.notNull(symbol,
                String.format("expression symbol %s is not supported", symbolStr));
        RuleExpressionEvaluator expressionParserResult = new RuleExpressionEvaluator();
        expressionParserResult.setMetricName(metric);
        expressionParserResult.setOperator(symbolStr);

        Double matchValue;
        try {
            matchValue = Double.parseDouble(threshold);
            expressionParserResult.setMatchValue(matchValue);
        } catch (NumberFormatException ex) {
            // Non-numeric thresholds such as "abc" are rethrown as the project's
            // IllegalArgumentException carrying the rule-expression error code.
            throw new IllegalArgumentException(ex, ErrorCodes.ALARM_RULE_EXPRESSION_INVALID);
        }

        Function<Double, Boolean> compareFunc;
        // Each lambda uses Double.compareTo against the parsed threshold, so GREATER_THAN with
        // threshold 80 matches 85 but not 80.
        switch (symbol) {
            case EQUAL:
                compareFunc = (v) -> v.compareTo(matchValue) == 0;
                break;
            case NOT_EQUAL:
                compareFunc = (v) -> v.compareTo(matchValue) != 0;
                break;
            case GREATER_THAN:
                compareFunc = (v) -> v.compareTo(matchValue) > 0;
                break;
            case GREATER_AND_EQUAL:
                compareFunc = (v) -> v.compareTo(matchValue) >= 0;
                break;
            case LITTLE_THAN:
                compareFunc = (v) -> v.compareTo(matchValue) < 0;
                break;
            case LITTLE_AND_EQUAL:
                compareFunc = (v) -> v.compareTo(matchValue) <= 0;
                break;
            default:
                throw new RuntimeException("expression symbol compare is not supported");
        }

        // The closure captures the already-chosen comparison, so each later call only walks the
        // given series.
        expressionParserResult.setExpressionEvaluator(
                metricValues -> evaluate(metric, compareFunc, metricValues, matchValue, durationSeconds,
                        matchedCountThreshold, matchedPercentThreshold));

        return expressionParserResult;
    }

    private static ExpressionEvaluateResult evaluate(String metric, Function<Double, Boolean> compareFunc, SeriesMetricValues metricValues,
            Double matchValue, Integer durationSeconds, Integer matchedCountThreshold, Double matchedPercentThreshold) {

        ExpressionEvaluateResult evaluateResult = new ExpressionEvaluateResult(metric, matchValue);
        // No samples yields a result holding just the metric and threshold, with no labels and
        // match never set here.
        if (CollectionUtils.isEmpty(metricValues.getData())) {
            return evaluateResult;
        }

        int matchedCount = 0;
        ValueData anyValue = null;
        int validValueCount = 0;
        for (ValueData value : metricValues.getData()) {
            // Double.equals treats NaN as equal to NaN, so both null and NaN samples are skipped
            // and not counted.
            if (value.getValue() == null || value.getValue().equals(Double.NaN)) {
                continue;
            }

            validValueCount ++;
            anyValue = value;
            if (compareFunc.apply(value.getValue())) {
                matchedCount ++;
                evaluateResult.setMatchedValue(value.getTimestamp(), value.getValue());
                // The reported value ends as the last matching sample.
                evaluateResult.setValue(value.getValue());
            }
        }

        // When nothing matched, the last valid sample is reported instead, so the result still
        // shows a current value.
        if (evaluateResult.getValue() == null && anyValue != null) {
            evaluateResult.setValue(anyValue.getValue());
        }

        evaluateResult.setValueCount(validValueCount);
        // Example: 3 matches among 4 valid samples gives 0.75; no valid samples gives 0.
        Double matchedPercent = validValueCount > 0 ? matchedCount * 1.0 / validValueCount : 0D;
        // Without a duration the matched count decides, otherwise the matched ratio does
        if (durationSeconds <= 0) {
            // A count threshold of zero or less never matches; threshold 2 with 3 matches does.
            if (matchedCountThreshold > 0 && matchedCount >= matchedCountThreshold) {
                evaluateResult.setMatch(true);
            }
        } else {
            // A ratio threshold of zero or less never matches; 0.5 with ratio 0.75 does.
            if (matchedPercentThreshold.compareTo(0.0) > 0 && matchedPercent.compareTo(matchedPercentThreshold) >= 0) {
                evaluateResult.setMatch(true);
            }
        }
        // Labels come from the series' metric and are only copied on the non-empty path.
        evaluateResult.setLabels(metricValues.getMetric().getLabels());
        return evaluateResult;

    }
}
