/*
 * Maps the two logical connectives to their text and back, so the parser can tell the keywords
 * "and" and "or" from metric names. The text keeps its lower-case form whatever case the input
 * used.
 */
package com.veldevel.ocp.alarm.core.detect.expression;

/**
 * Logical symbol joining the sub-expressions of a MultiExpression.
 */
public enum MultiExpressionSymbol {

    AND("and"),
    OR("or");

    private final String value;

    MultiExpressionSymbol(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive. Returns null for any other text.
     */
    public static MultiExpressionSymbol fromValue(String value) {
        if (value == null) {
            return null;
        }
        // The whole trimmed word must match, so "ANDROID" or "order" gets null, while " Or " gets
        // OR.
        String text = value.trim();
        for (MultiExpressionSymbol symbol : values()) {
            if (symbol.value.equalsIgnoreCase(text)) {
                return symbol;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
