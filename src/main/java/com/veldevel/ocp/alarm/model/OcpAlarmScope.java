package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Part of an application that an alarm is raised on. The value is stored in the scope columns.
 */
public enum OcpAlarmScope {

    CLUSTER("Cluster"),
    TENANT("Tenant"),
    HOST("Host"),
    SERVICE("Service"),
    BACKUP("Backup"),
    ARBITRATION("Arbitration"),
    ARBITRATION_LOG("ArbitrationLog"),
    BINLOG_SERVICE("BinlogService"),
    OCEANBASELOG("OceanBaseLog"),
    HOSTLOG("HostLog"),
    OBPROXYLOG("ObproxyLog");

    private final String value;

    OcpAlarmScope(String value) {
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
    public static OcpAlarmScope fromValue(String value) {
        for (OcpAlarmScope type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
