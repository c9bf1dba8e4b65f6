package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Sending state of a notification, stored in the notification status column.
 */
public enum OcpNotificationStatus {

    PENDING("Pending"),
    SENDING("Sending"),
    SUCCESS("Success"),
    FAILED("Failed"),
    LIMITED("Limited");

    private final String value;

    OcpNotificationStatus(String value) {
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
