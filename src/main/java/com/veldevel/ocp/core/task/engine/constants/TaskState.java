package com.veldevel.ocp.core.task.engine.constants;

/**
 * States of a task instance, stored by value in the task instance table.
 */
public enum TaskState {

    RUNNING("RUNNING"),
    SUCCESSFUL("SUCCESSFUL"),
    FAILED("FAILED");

    private final String value;

    TaskState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSuccess(String state) {
        return SUCCESSFUL.value.equals(state);
    }
}
