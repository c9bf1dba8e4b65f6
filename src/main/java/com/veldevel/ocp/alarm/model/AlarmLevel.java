package com.veldevel.ocp.alarm.model;

/**
 * Named alarm levels. Level 1 is the most severe and level 5 the least; the name is what the
 * self-cure module is given for an alarm's level.
 */
public enum AlarmLevel {

    FATAL(1),
    CRITICAL(2),
    SERIOUS(3),
    WARNING(4),
    INFO(5);

    private final int level;

    AlarmLevel(int level) {
        this.level = level;
    }

    /**
     * @return the constant of this numeric level, or null for a null or unknown level
     */
    public static AlarmLevel fromLevel(Integer level) {
        if (level == null) {
            return null;
        }
        for (AlarmLevel alarmLevel : values()) {
            if (alarmLevel.level == level) {
                return alarmLevel;
            }
        }
        return null;
    }
}
