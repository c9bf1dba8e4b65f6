package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recorded change of an alarm: its status, level and labels at that time. The property names
 * are those of the record entity, which it is copied from and to by name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmRecord {

    private Long id;
    private Long alarmId;
    private OffsetDateTime createTime;
    private OcpAlarmStatus status;
    private Integer level;
    private OcpLabels labels;
}
