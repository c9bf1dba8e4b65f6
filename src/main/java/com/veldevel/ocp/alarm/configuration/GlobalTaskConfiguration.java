/*
 * Holds one task type with its count and repeat interval, defaulting to one task every ten
 * seconds.
 */
package com.veldevel.ocp.alarm.configuration;

import com.veldevel.ocp.alarm.core.task.AlarmTaskType;

import lombok.Data;

@Data
public class GlobalTaskConfiguration {
    private AlarmTaskType taskType;
    private Integer taskCount = 1;
    private Integer intervalSeconds = 10;
}
