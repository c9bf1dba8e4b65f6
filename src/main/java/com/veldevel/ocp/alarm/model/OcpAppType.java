package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of application an alarm belongs to. The value is stored in the app_type columns.
 */
public enum OcpAppType {

    OCEANBASE("OCEANBASE"),
    OCP("OCP"),
    BINLOG("BINLOG"),
    LOG("LOG"),
    OBPROXY("OBPROXY"),
    LOG_SERVICE("LOG_SERVICE"),
    ODP("ODP"),
    OMS("OMS");

    private final String value;

    OcpAppType(String value) {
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
    public static OcpAppType fromValue(String value) {
        for (OcpAppType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
