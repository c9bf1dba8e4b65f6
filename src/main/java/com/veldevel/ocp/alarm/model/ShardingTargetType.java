package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of resource that detection is sharded by. The value is the type of a sharding slice.
 */
public enum ShardingTargetType {

    OB_CLUSTER("OB_CLUSTER"),
    OBPROXY_CLUSTER("OBPROXY_CLUSTER"),
    HOST("HOST"),
    LOG_SERVICE_CLUSTER("LOG_SERVICE_CLUSTER");

    private final String value;

    ShardingTargetType(String value) {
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
    public static ShardingTargetType fromValue(String value) {
        for (ShardingTargetType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
