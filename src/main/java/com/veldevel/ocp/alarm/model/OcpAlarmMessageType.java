package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of notification message, exposed to templates as the message_type label.
 */
public enum OcpAlarmMessageType {

    ALARM("ALARM"),
    RECOVERY("RECOVERY");

    private final String value;

    OcpAlarmMessageType(String value) {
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
