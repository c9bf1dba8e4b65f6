package com.veldevel.ocp.alarm.core.detect.sqlaggregate;

/**
 * Aggregate functions of an SQL-audit alarm metric's aggregate rules, such as "avg(elapsed_time)".
 */
public enum SqlExpressionType {

    AVG,
    MAX,
    MIN,
    SUM,
    COUNT;

    /**
     * Case-insensitive. Returns null for an unknown name.
     */
    public static SqlExpressionType fromValue(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        for (SqlExpressionType type : values()) {
            if (type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        return null;
    }
}
