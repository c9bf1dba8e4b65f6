package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of detect-rule expression, stored in the expression_type column.
 */
public enum ExpressionType {

    METRIC("METRIC"),
    LOG("LOG"),
    LOGSTAT("LOGSTAT"),
    Event("Event");

    private final String value;

    ExpressionType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * @return the constant with this value, or null when none has it
     */
    @JsonCreator
    public static ExpressionType fromValue(String value) {
        for (ExpressionType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
