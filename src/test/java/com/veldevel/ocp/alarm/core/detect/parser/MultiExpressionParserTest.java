/*
 * Parses rule expressions with MultiExpressionParser and evaluates them against hand-built metric
 * samples. The tests cover logical operators and their precedence, parentheses, the text round
 * trip of a rule tree, rejection of malformed input, and how a duration changes which samples must
 * match. Every evaluation goes through parse, then initEvaluator with a duration, then evaluate,
 * and the helpers at the bottom keep that order. Each metric becomes one series on the same server
 * label, with timestamps 1000, 1001 and so on.
 */
package com.veldevel.ocp.alarm.core.detect.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.core.detect.expression.MultiExpression;
import com.veldevel.ocp.alarm.core.detect.expression.MultiExpressionSymbol;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;
import com.veldevel.ocp.monitor.model.metric.ValueData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rule expressions that detection parses from a detect rule and evaluates against the metric
 * samples of one target.
 */
class MultiExpressionParserTest {

    /**
     * Samples a=90, b=10, c=10: only "a > 50" holds.
     */
    private static final Map<String, List<SeriesMetricValues>> SAMPLES = samples("a", 90d, "b", 10d, "c", 10d);

    @Test
    void andNeedsAllOrNeedsAny() throws Exception {
        // Here a is 90 and b is 10, so the conjunction fails while the disjunction holds on a
        // alone.
        assertFalse(matches("a > 50 and b > 50", SAMPLES));
        assertTrue(matches("a > 50 or b > 50", SAMPLES));
        // Connectives are accepted in upper case and as the symbols && and ||. With the samples a
        // 90, b 10 and c 10, all three comparisons hold.
        assertTrue(matches("a > 50 AND b <= 10 && c != 11", SAMPLES));
        assertFalse(matches("a < 50 || b >= 11", SAMPLES));
        // a metric without samples never holds
        assertFalse(matches("a > 50 and d < 1", SAMPLES));
    }

    @Test
    void andBindsTighterThanOrAndParenthesesRegroup() throws Exception {
        // Because and binds first, this reads as a > 50 or (b > 50 and c > 50), which is true
        // through a. The parenthesised form below then needs c > 50, which is false.
        assertTrue(matches("a > 50 or b > 50 and c > 50", SAMPLES));
        assertFalse(matches("(a > 50 or b > 50) and c > 50", SAMPLES));
        assertTrue(matches("b > 50 and c > 50 or a > 50", SAMPLES));
    }

    @Test
    void textOfRuleTreeParsesBackToSameCondition() throws Exception {
        // the rule service stores AlarmExpression.expr of the request's tree; detection parses it
        AlarmExpression tree = AlarmExpression.builder().subExpressions(Arrays.asList(leaf("a", ">", "50"),
                AlarmExpression.builder().logicSymbol(MultiExpressionSymbol.OR)
                        .subExpressions(Arrays.asList(leaf("b", ">", "50"), leaf("c", "<", "20"))).build()))
                .build();
        // The rendered text wraps only the nested or group in parentheses. Parsing it back and
        // printing the result gives the same string.
        String text = AlarmExpression.expr(tree, 1);
        assertEquals("a > 50 and (b > 50 or c < 20)", text);
        assertTrue(matches(text, SAMPLES));
        assertEquals(text, parse(text).toString());
    }

    @Test
    void malformedExpressionsAreRejected() {
        // The cases are an empty string, a missing threshold or right operand, unbalanced
        // parentheses, unknown operators, a non-numeric threshold and two comparisons without a
        // connective. Each text doubles as its assertion message.
        for (String text : new String[] {"", "a >", "a > 1 and", "(a > 1", "a > 1)", "a >> 1", "a => 1",
                "a > x", "a > 1 b > 2", "a ~ 1"}) {
            assertThrows(ParseException.class, () -> parse(text), text);
        }
    }

    @Test
    void withDurationEveryValidSampleMustHold() throws Exception {
        Map<String, List<SeriesMetricValues>> mixed = new HashMap<>();
        // The series holds 90, null, 40 and NaN. Null and NaN are not counted as values, so 90 and
        // 40 are the valid samples.
        mixed.put("a", Collections.singletonList(series("a", 90d, null, 40d, Double.NaN)));
        // without a duration one matching sample is enough; with one, all valid samples must match
        assertTrue(matches("a > 50", mixed, 0));
        // With duration 60 both valid samples must exceed 50, and 40 does not; a > 30 holds for
        // both 90 and 40.
        assertFalse(matches("a > 50", mixed, 60));
        assertTrue(matches("a > 30", mixed, 60));
        // The result for the comparison a > 30 reports a value count of 2: the four samples minus
        // null and NaN.
        assertEquals(2, parsed("a > 30", 60).evaluate(mixed).getMetricEvaluateResults().get("a > 30").get(0)
                .getValueCount());
    }

    private static AlarmExpression leaf(String metric, String symbol, String threshold) {
        return AlarmExpression.builder().metric(metric).symbol(symbol).threshold(threshold).build();
    }

    /**
     * Duration 0 gives the rule where one matching sample is enough.
     */
    private static boolean matches(String text, Map<String, List<SeriesMetricValues>> samples) throws Exception {
        return matches(text, samples, 0);
    }

    private static boolean matches(String text, Map<String, List<SeriesMetricValues>> samples, int duration)
            throws Exception {
        return parsed(text, duration).evaluate(samples).getMatched();
    }

    /**
     * Sits between parse and evaluate, so the duration given here selects the matching rule that
     * the last test exercises.
     */
    private static MultiExpression parsed(String text, int duration) throws ParseException {
        MultiExpression expression = parse(text);
        expression.initEvaluator(duration);
        return expression;
    }

    private static MultiExpression parse(String text) throws ParseException {
        return new MultiExpressionParser(new StringReader(text)).parse();
    }

    /**
     * Arguments alternate a metric name and a Double value, and each pair becomes a one-sample
     * series. An odd argument count fails with an index error on the missing value.
     */
    private static Map<String, List<SeriesMetricValues>> samples(Object... metricValues) {
        Map<String, List<SeriesMetricValues>> samples = new HashMap<>();
        for (int i = 0; i < metricValues.length; i += 2) {
            String metric = (String) metricValues[i];
            samples.put(metric, Collections.singletonList(series(metric, (Double) metricValues[i + 1])));
        }
        return samples;
    }

    private static SeriesMetricValues series(String metric, Double... values) {
        List<ValueData> data = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Timestamps start at 1000 and rise by one per value, while the values themselves may
            // be null or NaN.
            data.add(new ValueData(1000L + i, values[i]));
        }
        // Every series carries the same svr_ip label, so all samples describe one target.
        return new SeriesMetricValues(new Metric(metric, Collections.singletonMap("svr_ip", "192.0.2.1")), data);
    }
}
