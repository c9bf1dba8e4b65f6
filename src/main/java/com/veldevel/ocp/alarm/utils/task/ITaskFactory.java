package com.veldevel.ocp.alarm.utils.task;

/**
 * Makes the runnable task for a stored task row.
 */
public interface ITaskFactory {

    ITask create(TaskInfo taskInfo);
}
