package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of SQL-based alarm, written to the sql_alarm_type label.
 */
public enum SqlAlarmType {

    CUSTOM_SQL_STAT("CUSTOM_SQL_STAT"),
    MviewStat("MviewStat");

    private final String value;

    SqlAlarmType(String value) {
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
    public static SqlAlarmType fromValue(String value) {
        for (SqlAlarmType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
