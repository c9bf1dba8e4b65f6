package com.veldevel.ocp.core.task.common;

/**
 * Well-known keys of a task {@link Context}. {@link #getValue()} is the slot name, so putting a value
 * under the key or under its value string reaches the same slot.
 */
public enum ContextKey {

    HOST_IDS("host_ids"),
    TASK_INSTANCE_ID("task_instance_id"),
    NO_ALARM("no_alarm"),
    ALARM_EVENT_SELECT_START_TIME("alarm_event_select_start_time"),
    ALARM_EVENT_SELECT_END_TIME("alarm_event_select_end_time");

    private final String value;

    ContextKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
