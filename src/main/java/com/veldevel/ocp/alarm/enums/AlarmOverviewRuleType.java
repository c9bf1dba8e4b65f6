package com.veldevel.ocp.alarm.enums;

/**
 * How the alarm overview groups alarm history into a top list. The description is the rule_type
 * stored with each overview row and the name that the API takes.
 */
public enum AlarmOverviewRuleType {

    ALARM_RULE("alarmRule"),
    ALARM_TARGET("alarmTarget"),
    APPTYPE_AND_SCOPE("appTypeAndScope");

    private final String desc;

    AlarmOverviewRuleType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * @return the type with this description, or null when none has it
     */
    public static AlarmOverviewRuleType fromDesc(String desc) {
        for (AlarmOverviewRuleType type : values()) {
            if (type.desc.equals(desc)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isValid(AlarmOverviewRuleType type) {
        return type != null;
    }

    /**
     * @return whether the type groups by alarm rule or by alarm target
     */
    public static boolean isRuleAndTarget(AlarmOverviewRuleType type) {
        return ALARM_RULE == type || ALARM_TARGET == type;
    }

    public static boolean isAppTypeAndScope(AlarmOverviewRuleType type) {
        return APPTYPE_AND_SCOPE == type;
    }
}
