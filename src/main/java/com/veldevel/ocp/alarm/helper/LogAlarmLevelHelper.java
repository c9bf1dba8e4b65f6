/*
 * Exposes the log alarm level list that create reads from the configuration manager into a static
 * field.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;

import java.util.List;

public class LogAlarmLevelHelper {

    /**
     * The field is static, so each create call replaces the list seen by every instance, including
     * ones made earlier.
     */
    private static List<LogAlarmLevel> logAlarmLevels;

    public static LogAlarmLevelHelper create(AlarmConfigurationManager configurationManager) {
        logAlarmLevels = configurationManager.getLogAlarmLevels();
        return new LogAlarmLevelHelper();
    }

    public List<LogAlarmLevel> getLogAlarmLevels() {
        return logAlarmLevels;
    }
}
