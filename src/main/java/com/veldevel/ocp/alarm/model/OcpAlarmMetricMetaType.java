package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Source of an alarm metric meta, stored in the meta_type column.
 */
public enum OcpAlarmMetricMetaType {

    METRIC("METRIC"),
    LOGSTAT("LOGSTAT"),
    SQL_AUDIT("SQL_AUDIT");

    private final String value;

    OcpAlarmMetricMetaType(String value) {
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
    public static OcpAlarmMetricMetaType fromValue(String value) {
        for (OcpAlarmMetricMetaType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
