package com.veldevel.ocp.core.task.engine.constants;

/**
 * Kinds of task instances; the system submits one-off tasks.
 */
public enum TaskType {

    SYS_ONCE
}
