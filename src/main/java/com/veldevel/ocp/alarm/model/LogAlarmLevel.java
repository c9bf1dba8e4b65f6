package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log level that log alarm rules can match, as listed in the alarm configuration and offered by
 * the API.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogAlarmLevel {

    /**
     * Level keyword as it appears in the logs, e.g. "ERROR".
     */
    private String level;

    /**
     * Display name of the level.
     */
    private String name;
}
