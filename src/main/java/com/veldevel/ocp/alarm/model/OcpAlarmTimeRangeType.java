package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * How the time ranges of a filter or subscription repeat.
 */
public enum OcpAlarmTimeRangeType {

    DAY("DAY");

    private final String value;

    OcpAlarmTimeRangeType(String value) {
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
}
