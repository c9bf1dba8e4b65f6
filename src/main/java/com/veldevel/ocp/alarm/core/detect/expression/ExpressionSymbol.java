package com.veldevel.ocp.alarm.core.detect.expression;

/**
 * Comparison symbols of a threshold expression "metric SYMBOL threshold".
 */
public enum ExpressionSymbol {

    EQUAL("=="),
    NOT_EQUAL("!="),
    GREATER_THAN(">"),
    GREATER_AND_EQUAL(">="),
    LITTLE_THAN("<"),
    LITTLE_AND_EQUAL("<=");

    private final String value;

    ExpressionSymbol(String value) {
        this.value = value;
    }

    /**
     * Returns the symbol written as the given text, or null when the text is no known symbol. A
     * single "=" is read as "==".
     */
    public static ExpressionSymbol fromValue(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if ("=".equals(text)) {
            return EQUAL;
        }
        for (ExpressionSymbol symbol : values()) {
            if (symbol.value.equals(text)) {
                return symbol;
            }
        }
        return null;
    }
}
