package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of event that snapshots belong to, stored in the snapshot event_type column.
 */
public enum OcpEventType {

    AlarmEvent("AlarmEvent");

    private final String value;

    OcpEventType(String value) {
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
