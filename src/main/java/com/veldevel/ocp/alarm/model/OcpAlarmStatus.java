package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Status of an alarm event. The value is what the event, history and record tables store.
 */
public enum OcpAlarmStatus {

    ACTIVE("Active"),
    SILENCED("Silenced"),
    INHIBITED("Inhibited"),
    INACTIVE("Inactive"),
    EXPIRED("Expired"),
    DISABLED("Disabled"),
    RESOLVED("Resolved");

    private final String value;

    OcpAlarmStatus(String value) {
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
    public static OcpAlarmStatus fromValue(String value) {
        for (OcpAlarmStatus type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
