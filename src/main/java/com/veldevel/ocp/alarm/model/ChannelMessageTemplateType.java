/*
 * Enumerates two template formats; each constant's string value equals its name and is what JSON
 * serialization writes.
 */
package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Format of a channel's message templates.
 */
public enum ChannelMessageTemplateType {

    MARKDOWN("MARKDOWN"),
    JSON("JSON");

    private final String value;

    ChannelMessageTemplateType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Returns the same text as the JSON form, so logs and string concatenation match it.
     */
    @Override
    public String toString() {
        return value;
    }
}
