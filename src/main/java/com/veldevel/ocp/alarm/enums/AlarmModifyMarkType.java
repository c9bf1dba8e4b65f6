package com.veldevel.ocp.alarm.enums;

/**
 * Marks stored in the modify_mark column of a detect rule. A mark above ALL singles the rule out
 * as a recommended one; a higher mark ranks first.
 */
public enum AlarmModifyMarkType {

    ALL(0);

    private final Integer value;

    AlarmModifyMarkType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
