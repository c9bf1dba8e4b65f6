/*
 * Keeps a local map of started tasks in step with the rows that the repository assigns to this
 * executor. Each refresh runs in a fixed order: fail stale rows, drop tasks whose worker died,
 * stop tasks the repository says to stop, heartbeat the rest, then start tasks to fill the gap up
 * to the configured count. Both refresh and exit are synchronized on this instance, so they never
 * interleave, and after exit every refresh returns at once.
 */
package com.veldevel.ocp.alarm.utils.task;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.GlobalTaskConfiguration;
import com.veldevel.ocp.alarm.configuration.TasksConfiguration;
import com.veldevel.ocp.alarm.service.OcpAlarmInitializeService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Runs on this node the global tasks that it claims in ocp_global_task under its executor name.
 * Each refresh fails the tasks without heartbeat (and tops the task rows up again), stops the
 * local tasks that are no longer executing here, heartbeats the rest and claims waiting tasks up
 * to the configured task count.
 */
@Slf4j
@Component("alarmTaskManager")
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmTaskManager {

    @Autowired
    private ITaskRepository taskRepository;

    @Autowired
    private ITaskFactory taskFactory;

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private OcpAlarmInitializeService ocpAlarmInitializeService;

    /**
     * Running tasks by task uuid.
     */
    private final Map<String, ITask> runningTasks = new ConcurrentHashMap<>();

    /**
     * Set by exit and never cleared, so this bean starts no task after exit.
     */
    private volatile boolean exited = false;

    public synchronized void refresh() {
        if (exited) {
            return;
        }
        TasksConfiguration tasksConfiguration = alarmConfigurationManager.getTasksConfiguration();
        String executorName = tasksConfiguration.getExecutorName();
        // A null or empty executor name throws here, before any repository call.
        Validate.notEmpty(executorName, "executorName cannot be empty");

        // Only the count is used, to decide whether initialize runs.
        int failedCount = taskRepository.markNoHeartbeatToFailed(executorName);
        if (failedCount > 0) {
            // Failed rows are no longer active; create waiting rows in their place.
            ocpAlarmInitializeService.initialize();
        }

        // Runs before the stop check and the heartbeat, so neither of them includes a task whose
        // worker is gone.
        endExitedTasks(executorName);
        stopTasksThatShouldStop(executorName);

        // The uuid list is a snapshot of the keys, and an empty map skips the call.
        if (!runningTasks.isEmpty()) {
            taskRepository.heartbeat(executorName, new ArrayList<>(runningTasks.keySet()));
        }

        // For example, globals with task counts 2, null and 3 expect 5; with 4 running, one
        // waiting task is claimed, and a capacity of zero or less claims none.
        int capacity = expectedTaskCount(tasksConfiguration) - runningTasks.size();
        if (capacity > 0) {
            startNewTasks(executorName, capacity);
        }
    }

    /**
     * Stops every local task and ends its row as STOPPED, so a later start creates new rows.
     */
    public synchronized void exit() {
        exited = true;
        String executorName = alarmConfigurationManager.getTasksConfiguration().getExecutorName();
        // A failing endTask is only logged, so the remaining tasks are still stopped and the map
        // is still cleared.
        for (Map.Entry<String, ITask> entry : runningTasks.entrySet()) {
            entry.getValue().stop();
            try {
                taskRepository.endTask(executorName, entry.getKey(), TaskStatus.STOPPED, "executor exited");
            } catch (Exception e) {
                log.warn("end task on exit failed, taskUuid={}", entry.getKey(), e);
            }
        }
        runningTasks.clear();
        log.info("alarm task manager exited");
    }

    /**
     * Removes entries through the iterator while walking; an exception from endTask leaves refresh
     * with that entry still in the map.
     */
    private void endExitedTasks(String executorName) {
        Iterator<Map.Entry<String, ITask>> iterator = runningTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ITask> entry = iterator.next();
            if (!entry.getValue().isRunning()) {
                log.warn("task is no longer running, taskUuid={}, name={}", entry.getKey(), entry.getValue().getName());
                taskRepository.endTask(executorName, entry.getKey(), TaskStatus.FAILED, "task exited");
                iterator.remove();
            }
        }
    }

    /**
     * Uuids that the repository returns but that are not in the map are ignored, and stopped tasks
     * get no endTask call here.
     */
    private void stopTasksThatShouldStop(String executorName) {
        if (runningTasks.isEmpty()) {
            return;
        }
        List<TaskInfo> shouldStop =
                taskRepository.fetchShouldStop(executorName, new ArrayList<>(runningTasks.keySet()));
        for (TaskInfo taskInfo : shouldStop) {
            ITask task = runningTasks.remove(taskInfo.getUuid());
            if (task != null) {
                task.stop();
                log.info("task stopped, taskUuid={}, status={}", taskInfo.getUuid(), taskInfo.getStatus());
            }
        }
    }

    /**
     * A failed fetch ends the round without starting anything. A task enters the map only after
     * start returns; if create or start throws, its row is ended as FAILED with the exception
     * message, or "null" when there is none, and the loop goes on.
     */
    private void startNewTasks(String executorName, int capacity) {
        List<TaskInfo> taskInfos;
        try {
            taskInfos = taskRepository.fetchNeedExecute(executorName, capacity);
        } catch (Exception e) {
            log.warn("fetch tasks to execute failed, executorName={}", executorName, e);
            return;
        }
        for (TaskInfo taskInfo : taskInfos) {
            try {
                ITask task = taskFactory.create(taskInfo);
                task.start();
                runningTasks.put(taskInfo.getUuid(), task);
                log.info("task started, taskUuid={}, taskType={}", taskInfo.getUuid(), taskInfo.getTaskType());
            } catch (Exception e) {
                log.error("start task failed, taskUuid={}, taskType={}", taskInfo.getUuid(), taskInfo.getTaskType(), e);
                taskRepository.endTask(executorName, taskInfo.getUuid(), TaskStatus.FAILED,
                        String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Null task counts are skipped, and no globals gives 0.
     */
    private int expectedTaskCount(TasksConfiguration tasksConfiguration) {
        List<GlobalTaskConfiguration> globals = tasksConfiguration.getGlobals();
        if (CollectionUtils.isEmpty(globals)) {
            return 0;
        }
        return globals.stream().map(GlobalTaskConfiguration::getTaskCount).filter(Objects::nonNull)
                .mapToInt(Integer::intValue).sum();
    }
}
