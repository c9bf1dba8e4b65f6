package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A test message sent through a channel, and its outcome. It is converted to an OcpNotification
 * by property name for sending.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpTestNotification {

    /**
     * Recipient address; the current user's address for the channel when empty.
     */
    private String recipientAddr;

    private OcpNotificationStatus status;

    private OffsetDateTime sentAt;

    /**
     * The response of the channel.
     */
    private String channelResponse;
}
