/*
 * Names each notification channel kind by a string, which getValue hands to Jackson as the JSON
 * form and toString also returns.
 */
package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of notification channel, stored in the channel_type column.
 */
public enum OcpChannelType {

    /**
     * Each value equals its constant's name, so name() and getValue() give the same string.
     */
    EMAIL("EMAIL"),
    HTTP("HTTP"),
    DINGTALK("DINGTALK"),
    WECOM("WECOM"),
    FEISHU("FEISHU"),
    SLACK("SLACK"),
    SCRIPT("SCRIPT");

    private final String value;

    OcpChannelType(String value) {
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
