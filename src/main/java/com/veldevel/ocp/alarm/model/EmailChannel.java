package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * Settings of an email channel: the SMTP server and account, the sender and the recipients.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class EmailChannel {

    private String smtpHost;
    private Integer smtpPort;

    /**
     * Whether the connection to the SMTP server uses SSL/TLS from the start.
     */
    private Boolean useTLS;

    private String username;
    private String password;
    private String fromEmail;
    private List<String> toEMailList;
}
