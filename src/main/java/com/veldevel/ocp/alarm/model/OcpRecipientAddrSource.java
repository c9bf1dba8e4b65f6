package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * User property that a channel takes the recipient address from.
 */
public enum OcpRecipientAddrSource {

    UID("UID"),
    EMAIL("EMAIL"),
    MOBILE("MOBILE"),
    EMPLOYE_ID("EMPLOYE_ID"),
    NONE("NONE");

    private final String value;

    OcpRecipientAddrSource(String value) {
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
     * @return whether the channel sends to no recipient address at all
     */
    public static boolean isNone(OcpRecipientAddrSource source) {
        return NONE == source;
    }
}
