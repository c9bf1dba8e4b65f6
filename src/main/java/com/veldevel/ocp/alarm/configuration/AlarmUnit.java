package com.veldevel.ocp.alarm.configuration;

/**
 * Units of alarm metric values. The English unit name is the constant's name.
 */
public enum AlarmUnit {
    Microsecond, Millisecond, Second, Integer, Percentage, Byte, MB, GB;

    /**
     * The unit with the given name, ignoring case; null when there is none.
     */
    public static AlarmUnit fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (AlarmUnit unit : values()) {
            if (unit.name().equalsIgnoreCase(value.trim())) {
                return unit;
            }
        }
        return null;
    }
}
