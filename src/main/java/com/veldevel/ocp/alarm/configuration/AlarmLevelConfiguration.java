package com.veldevel.ocp.alarm.configuration;

import lombok.Data;

/**
 * Display settings of one alarm level.
 */
@Data
public class AlarmLevelConfiguration {
    /**
     * Colour of the level in messages, e.g. "#F5222D".
     */
    private String color;
}
