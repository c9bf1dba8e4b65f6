package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Alarm types to add to or remove from several alarm groups at once.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmGroupsAlarmTypes {

    private List<Long> alarmGroupIds;
    private List<String> alarmTypes;
}
