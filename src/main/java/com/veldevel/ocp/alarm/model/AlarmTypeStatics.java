package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Number of alarms of one alarm type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTypeStatics {

    private String alarmType;
    private Long count;
}
