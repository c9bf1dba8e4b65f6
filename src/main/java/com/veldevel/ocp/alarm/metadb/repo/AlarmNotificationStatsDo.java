/*
 * Plain Lombok holder, not an entity, pairing an alarm id and status with a count.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AlarmNotificationStatsDo {
    Long alarmId;
    String status;
    Long statusCount;
}
