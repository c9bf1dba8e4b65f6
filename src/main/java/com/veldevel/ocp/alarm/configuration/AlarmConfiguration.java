/*
 * Mirrors the top-level sections of the alarm configuration file. Only the log alarm levels
 * default to an empty list; any other section the file leaves out stays null.
 */
package com.veldevel.ocp.alarm.configuration;

import com.veldevel.ocp.alarm.model.LogAlarmLevel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The alarm configuration file as a whole.
 */
@Data
public class AlarmConfiguration {
    private LabelsConfiguration labels;
    private SystemConfiguration system;
    private AggregateConfiguration aggregate;
    private TasksConfiguration tasks;
    private List<LogAlarmLevel> logAlarmLevels = new ArrayList<>();
}
