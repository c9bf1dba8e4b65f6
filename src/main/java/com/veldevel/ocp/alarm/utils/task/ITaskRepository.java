package com.veldevel.ocp.alarm.utils.task;

import java.util.List;

/**
 * Stored tasks, claimed and kept alive by one executor at a time.
 */
public interface ITaskRepository {

    TaskInfo create(TaskInfo taskInfo);

    /**
     * Claims up to taskCount waiting tasks for the executor and returns them.
     */
    List<TaskInfo> fetchNeedExecute(String executorName, int taskCount);

    /**
     * Tasks the executor must no longer run.
     */
    List<TaskInfo> fetchShouldStop(String executorName, List<String> taskUuidList);

    int heartbeat(String executorName, List<String> taskUuidList);

    /**
     * Ends a task of the executor with a terminal status.
     */
    boolean endTask(String executorName, String taskUuid, TaskStatus status, String result);

    /**
     * Fails the executing tasks whose heartbeat is too old; returns how many.
     */
    int markNoHeartbeatToFailed(String executorName);
}
