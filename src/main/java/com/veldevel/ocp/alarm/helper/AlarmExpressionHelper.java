/*
 * Both public methods share one private parse step. parsePlainExpression parses text into the
 * parser's tree, then copies it node by node into the API tree. getMetrics goes the other way: it
 * renders the API tree to text with AlarmExpression.expr and parses that text again, so the
 * grammar decides which metrics it holds.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.core.detect.expression.BaseExpression;
import com.veldevel.ocp.alarm.core.detect.expression.Expression;
import com.veldevel.ocp.alarm.core.detect.parser.MultiExpressionParser;
import com.veldevel.ocp.alarm.core.detect.parser.ParseException;
import com.veldevel.ocp.alarm.model.AlarmExpression;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts rule expressions between their text and the {@link AlarmExpression} tree of the API.
 */
public final class AlarmExpressionHelper {

    private AlarmExpressionHelper() {}

    /**
     * Parses a text such as "a > 1 and (b < 2 or c >= 3)" into an expression tree.
     */
    public static AlarmExpression parsePlainExpression(String expression) throws ParseException {
        // A null text raises the parser's own checked exception, so callers handle null input and
        // bad syntax the same way.
        if (expression == null) {
            throw new ParseException("expression is null");
        }
        return toAlarmExpression(parse(expression));
    }

    /**
     * The metrics the expression compares. The expression is checked against the grammar first.
     */
    public static Collection<String> getMetrics(AlarmExpression expression) throws ParseException {
        if (expression == null) {
            throw new ParseException("expression is null");
        }
        // Because this goes through text, a tree that does not render to valid grammar fails here
        // with ParseException.
        return parse(AlarmExpression.expr(expression, 1)).metrics();
    }

    private static Expression parse(String text) throws ParseException {
        return new MultiExpressionParser(new StringReader(text)).parse();
    }

    private static AlarmExpression toAlarmExpression(Expression expression) {
        // Leaves become metric, symbol and threshold nodes; any other expression becomes a logic
        // node whose children are converted recursively, in their order.
        if (expression instanceof BaseExpression) {
            BaseExpression base = (BaseExpression) expression;
            return AlarmExpression.builder()
                    .metric(base.getMetric())
                    .symbol(base.getSymbol())
                    .threshold(base.getThreshold())
                    .build();
        }
        List<AlarmExpression> subs = new ArrayList<>();
        // A node with no sub-expression list gives a logic node with an empty list, not null.
        if (expression.subExpressions() != null) {
            for (Expression sub : expression.subExpressions()) {
                subs.add(toAlarmExpression(sub));
            }
        }
        return AlarmExpression.builder()
                .logicSymbol(expression.symbol())
                .subExpressions(subs)
                .build();
    }
}
