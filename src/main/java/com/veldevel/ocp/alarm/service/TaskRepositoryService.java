/*
 * Stores global tasks and moves them through their states. create inserts a task as WAITING,
 * fetchNeedExecute lets an executor claim tasks and read them back as EXECUTING, and heartbeat
 * refreshes the claim. endTask and markNoHeartbeatToFailed close tasks. The executor name passed
 * to each call limits which rows a claim, heartbeat or end can touch.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpTaskManageDao;
import com.veldevel.ocp.alarm.metadb.repo.OcpGlobalTaskEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpGlobalTaskRepository;
import com.veldevel.ocp.alarm.utils.task.ITaskRepository;
import com.veldevel.ocp.alarm.utils.task.TaskInfo;
import com.veldevel.ocp.alarm.utils.task.TaskStatus;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class TaskRepositoryService implements ITaskRepository {

    /**
     * Maximum number of characters kept in a stored task result; endTask cuts longer results to
     * this length.
     */
    private static final int MAX_RESULT_SIZE = 512;

    /**
     * markNoHeartbeatToFailed computes its cutoff as now minus this many seconds; the value is 60
     * when the property is unset.
     */
    @Value("${ocp.alarm.task.repository.no_heartbeat_seconds:60}")
    private Long noHeartbeatSeconds;

    @Autowired
    private OcpGlobalTaskRepository ocpGlobalTaskRepository;

    @Autowired
    private OcpTaskManageDao ocpTaskManageDao;

    @Autowired
    private AlarmModelConverter alarmModelConverter;

    @Override
    public TaskInfo create(TaskInfo taskInfo) {
        // A missing task type throws before anything is written. A null or empty uuid is replaced
        // with a random UUID string, while a uuid the caller supplies is kept.
        Validate.notNull(taskInfo.getTaskType(), "taskType not set");
        if (StringUtils.isEmpty(taskInfo.getUuid())) {
            taskInfo.setUuid(UUID.randomUUID().toString());
        }
        // Any id, timestamps, result and status the caller set are cleared, so a new task always
        // starts as WAITING with no run data.
        taskInfo.setId(null);
        taskInfo.setStartAt(null);
        taskInfo.setEndAt(null);
        taskInfo.setHeartbeatAt(null);
        taskInfo.setResult(null);
        taskInfo.setStatus(TaskStatus.WAITING);

        OcpGlobalTaskEntity entity = alarmModelConverter.dto2entity(taskInfo);
        OcpGlobalTaskEntity saved = ocpGlobalTaskRepository.save(entity);
        if (saved != null) {
            taskInfo.setId(entity.getId());
            log.info("create task success, task={}", taskInfo);
            return taskInfo;
        } else {
            log.info("create task failed, task={}", taskInfo);
            throw new RuntimeException("create task failed");
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<TaskInfo> fetchNeedExecute(String executorName, int taskCount) {

        OffsetDateTime now = OffsetDateTime.now();
        // The claim and the read-back run in one transaction and share a single timestamp. When
        // zero rows are claimed, the method returns an empty list without querying.
        int affectRow = ocpTaskManageDao.tryAcquireTasks(now, executorName, taskCount);
        if (affectRow == 0) {
            return Collections.emptyList();
        }

        List<TaskInfo> taskInfos = fetchTasks(executorName, TaskStatus.toStringList(TaskStatus.EXECUTING), now);
        log.info("fetchNeedExecute, tryAcquireTasksCount={}, fetchedCount={}",
                affectRow, taskInfos.size());
        // The method rolls back on any exception, so throwing here also undoes the claim. For
        // example, if 3 rows are claimed but only 2 tasks are read back, the whole call fails.
        if (affectRow != taskInfos.size()) {
            // transaction should rollback if affectRow != taskInfos.size
            throw new RuntimeException("fetched tasks count does not match affectRow");
        }

        return taskInfos;
    }

    @Override
    public List<TaskInfo> fetchShouldStop(String executorName, List<String> taskUuidList) {
        List<OcpGlobalTaskEntity> tasks = ocpGlobalTaskRepository.getShouldStoppedTasks(executorName);

        return tasks.stream().map(entity -> alarmModelConverter.entity2dto(entity)).collect(Collectors.toList());
    }

    @Override
    public int heartbeat(String executorName, List<String> taskUuidList) {
        // Null or empty lists are rejected. The update is limited to the given uuids that belong
        // to this executor and are still EXECUTING.
        Validate.notEmpty(taskUuidList, "taskUuidList is empty");
        int affectRow = ocpGlobalTaskRepository.updateTaskHeartBeat(taskUuidList, executorName,
                TaskStatus.toStringList(TaskStatus.EXECUTING),
                OffsetDateTime.now());
        log.info("heartbeat done, affectRow={}, taskUuidList={}", affectRow, taskUuidList);
        return affectRow;
    }

    @Override
    public boolean endTask(String executorName, String taskUuid, TaskStatus status, String result) {
        Validate.notEmpty(executorName, "executorName not set");
        Validate.notEmpty(taskUuid, "taskUuid not set");
        Validate.isTrue(status.isTerminateStatus(), "status is not terminate status");
        // A 600-character result, for example, keeps only its first 512 characters.
        if (result != null && result.length() > MAX_RESULT_SIZE) {
            result = result.substring(0, MAX_RESULT_SIZE);
        }

        OffsetDateTime now = OffsetDateTime.now();
        OcpGlobalTaskEntity task = ocpGlobalTaskRepository.fetchTasksByUUID(taskUuid,
                executorName,
                TaskStatus.toStringList(TaskStatus.EXECUTING));

        // Only a task with this uuid that belongs to this executor and is still EXECUTING gets
        // ended. Otherwise nothing is saved and the method returns false.
        if (task == null) {
            return false;
        }

        task.setStatus(status.toString());
        task.setResult(result);
        task.setEndAt(now);
        ocpGlobalTaskRepository.save(task);
        log.info("endTask success, taskUuid={}, status={}, result={}", taskUuid, status, result);
        return true;
    }

    @Override
    public int markNoHeartbeatToFailed(String executorName) {
        OffsetDateTime now = OffsetDateTime.now();

        // Every task returned is set to FAILED with a fixed message and assigned to the calling
        // executor. All of them are then saved in one batch, and the count is returned.
        List<OcpGlobalTaskEntity> tasks = ocpGlobalTaskRepository.getFailedTasks(TaskStatus.EXECUTING.toString(),
                now.minusSeconds(noHeartbeatSeconds));
        for (OcpGlobalTaskEntity task : tasks) {
            task.setStatus(TaskStatus.FAILED.toString());
            task.setResult("failed due no heartbeat");
            task.setExecutorName(executorName);
        }
        ocpGlobalTaskRepository.saveAll(tasks);
        log.info("markNoHeartbeatToFailed success, affectRow={}", tasks.size());

        return tasks.size();
    }

    private List<TaskInfo> fetchTasks(String executorName, List<String> statuses, OffsetDateTime now) {
        List<OcpGlobalTaskEntity> ocpGlobalTaskDos = ocpGlobalTaskRepository.getTasks(executorName,
                statuses,
                now);
        return ocpGlobalTaskDos.stream().map(entity -> alarmModelConverter.entity2dto(entity))
                .collect(Collectors.toList());
    }

}
