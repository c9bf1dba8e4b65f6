package com.veldevel.ocp.alarm.utils.task;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Status of a stored task, kept by name in the status column.
 */
public enum TaskStatus {
    WAITING, EXECUTING, SUCCESS, FAILED, STOPPED;

    public boolean isTerminateStatus() {
        return this == SUCCESS || this == FAILED || this == STOPPED;
    }

    public static List<String> toStringList(TaskStatus... statuses) {
        return Arrays.stream(statuses).map(TaskStatus::toString).collect(Collectors.toList());
    }
}
