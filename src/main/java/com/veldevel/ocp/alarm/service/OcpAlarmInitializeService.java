/*
 * Brings the number of active tasks for each configured global task type up to the configured
 * count during startup initialization. It counts the active tasks of each type and creates only
 * the missing ones through the task repository service, using the configured executor name and
 * interval. Surplus tasks are left in place, and the whole run shares one transaction, so a
 * failure rolls back any tasks already created.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.GlobalTaskConfiguration;
import com.veldevel.ocp.alarm.configuration.TasksConfiguration;
import com.veldevel.ocp.alarm.core.task.AlarmTaskType;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpTaskManageDao;
import com.veldevel.ocp.alarm.utils.task.TaskInfo;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OcpAlarmInitializeService {

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private TaskRepositoryService taskRepositoryService;

    @Autowired
    private OcpTaskManageDao ocpTaskManageDao;

    @Transactional(rollbackFor = Exception.class)
    public void initialize() {
        initializeGlobalTasks(alarmConfigurationManager.getTasksConfiguration());
        log.info("initialize done");
    }

    /**
     * The executor name is checked before the empty-globals early return, so a blank executor name
     * fails even when no global tasks are configured.
     */
    private void initializeGlobalTasks(TasksConfiguration tasksConfiguration) {
        Validate.notEmpty(tasksConfiguration.getExecutorName(), "executorName cannot be empty");
        List<GlobalTaskConfiguration> globalTasks = tasksConfiguration.getGlobals();
        if (CollectionUtils.isEmpty(globalTasks)) {
            return;
        }
        for (GlobalTaskConfiguration globalTask : globalTasks) {
            createGlobalTasks(globalTask, tasksConfiguration.getExecutorName());
        }
        log.info("initialize global tasks done");
    }

    private void createGlobalTasks(GlobalTaskConfiguration globalTask, String executorName) {
        AlarmTaskType taskType = globalTask.getTaskType();
        Integer expectCount = globalTask.getTaskCount();
        Validate.notNull(taskType, "taskType cannot be null");
        Validate.notNull(expectCount, "expectCount cannot be null");

        // Active tasks are counted by the task type's string form, the same value written into
        // TaskInfo below.
        int currentCount = ocpTaskManageDao.countActiveTasks(taskType.toString());
        if (expectCount <= currentCount) {
            return;
        }

        // Example: an expected count of 3 with 1 active task creates 2; an expected count of 2
        // with 5 active tasks returned above, creating nothing and removing none.
        int createCount = expectCount - currentCount;
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setTaskType(taskType.toString());
        taskInfo.setExecutorName(executorName);
        taskInfo.setIntervalSeconds(globalTask.getIntervalSeconds());

        // The same TaskInfo instance is passed for every task created in this loop; create keeps a
        // uuid that is set, so each task's is cleared for a new one.
        for (int i = 0; i < createCount; ++i) {
            taskInfo.setUuid(null);
            taskRepositoryService.create(taskInfo);
        }
        log.info("create task done, taskType={}, expectCount={}, createCount={}", taskType, expectCount, createCount);
    }
}
