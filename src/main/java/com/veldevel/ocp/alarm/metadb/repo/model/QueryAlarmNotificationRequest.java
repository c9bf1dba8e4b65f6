/*
 * Holds filter values for listing alarm notifications; each field is a nullable object, and Lombok
 * supplies accessors, a builder and constructors.
 */
package com.veldevel.ocp.alarm.metadb.repo.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query criteria for listing OCP alarm notifications.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmNotificationRequest {
    private Long alarmId;
    private String channelId;
    private String level;
    private String status;
}
