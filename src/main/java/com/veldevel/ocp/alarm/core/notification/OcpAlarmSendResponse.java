/*
 * Outcome of one send attempt; NotificationSender and NotificationStatusUpdater overwrite its
 * success flag and message after sending.
 */
package com.veldevel.ocp.alarm.core.notification;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmSendResponse {

    private boolean isSuccessful;
    private boolean isLimited;
    private String code;
    private String message;
    private OffsetDateTime sendTime;

}
