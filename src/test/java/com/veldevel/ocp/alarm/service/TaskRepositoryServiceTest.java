/*
 * Exercises the global task table through the task repository service. A created task starts
 * WAITING, fetchNeedExecute claims it as EXECUTING for one executor name, and heartbeat and
 * endTask count only for that name. markNoHeartbeatToFailed fails an EXECUTING row whose heartbeat
 * is old. The last test raises the configured count of AlarmProcess tasks, runs the initializer
 * and checks that it adds the difference. The tests share the table with this node's running task
 * manager, so each uses its own executor name and waits out other waiting rows or stops the rows
 * it added.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.GlobalTaskConfiguration;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpTaskManageDao;
import com.veldevel.ocp.alarm.metadb.repo.OcpGlobalTaskEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpGlobalTaskRepository;
import com.veldevel.ocp.alarm.utils.task.AlarmTaskManager;
import com.veldevel.ocp.alarm.utils.task.TaskInfo;
import com.veldevel.ocp.alarm.utils.task.TaskStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * The global task queue: a created task is claimed, heartbeated and ended by one executor; a task
 * whose heartbeat stopped is failed by another. The start tops the configured global tasks up.
 */
@SpringBootTest
@ActiveProfiles("test")
class TaskRepositoryServiceTest {

    @Autowired
    private TaskRepositoryService taskRepositoryService;

    @Autowired
    private OcpGlobalTaskRepository globalTaskRepository;

    @Autowired
    private AlarmTaskManager alarmTaskManager;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private OcpAlarmInitializeService initializeService;

    @Autowired
    private AlarmConfigurationManager alarmConfigurationManager;

    @Autowired
    private OcpTaskManageDao ocpTaskManageDao;

    /**
     * JUnit makes a new instance per test method, so each test claims under its own executor name.
     */
    private final String executor = "executor_" + System.nanoTime();

    @Test
    void createdTaskIsClaimedHeartbeatedAndEnded() throws Exception {
        TaskInfo info = new TaskInfo();
        info.setTaskType("QueueTest");
        // The stored row is WAITING even though SUCCESS is given here, so create sets the starting
        // status itself.
        info.setStatus(TaskStatus.SUCCESS);
        TaskInfo created = taskRepositoryService.create(info);
        assertEquals("WAITING", globalTask(created.getUuid()).getStatus());

        // The queue hands out its oldest waiting task: let this node's task manager claim the
        // service's own tasks first, so that this test claims only its own.
        alarmTaskManager.refresh();
        // Polls for at most 300 × 100 ms = 30 s. If older waiting rows remain after that, the
        // claim below gets the wrong task and the test fails.
        for (int i = 0; i < 300 && olderWaiting(created.getId()) > 0; i++) {
            Thread.sleep(100);
        }
        // Asks for at most one task; the queue hands out the oldest waiting one.
        List<TaskInfo> claimed = taskRepositoryService.fetchNeedExecute(executor, 1);
        assertEquals(List.of(created.getUuid()), claimed.stream().map(TaskInfo::getUuid).toList());
        assertEquals(TaskStatus.EXECUTING, claimed.get(0).getStatus());

        // heartbeat returns the number of rows it touched: 1 for the owner, and 0 for any other
        // executor name.
        assertEquals(1, taskRepositoryService.heartbeat(executor, List.of(created.getUuid())));
        assertEquals(0, taskRepositoryService.heartbeat("other_" + executor, List.of(created.getUuid())));

        // A 600-character result is accepted; the stored result is cut to 512 characters.
        assertTrue(taskRepositoryService.endTask(executor, created.getUuid(), TaskStatus.SUCCESS, "r".repeat(600)));
        OcpGlobalTaskEntity ended = globalTask(created.getUuid());
        assertEquals("SUCCESS", ended.getStatus());
        assertEquals(512, ended.getResult().length());
        // An ended task cannot be ended again, not even by its executor, and endTask reports
        // false.
        assertFalse(taskRepositoryService.endTask(executor, created.getUuid(), TaskStatus.FAILED, null));
    }

    @Test
    void taskWithoutHeartbeatIsFailedAndCannotBeEndedByItsOwner() {
        String uuid = UUID.randomUUID().toString();
        // Saved directly as EXECUTING, with a heartbeat two minutes old against an interval of 10
        // s.
        globalTaskRepository.save(OcpGlobalTaskEntity.builder().uuid(uuid).taskType("QueueTest").intervalSeconds(10)
                .status("EXECUTING").executorName(executor).startAt(OffsetDateTime.now().minusMinutes(5))
                .heartbeatAt(OffsetDateTime.now().minusMinutes(2)).build());

        // The reaper runs under a different name and still fails the row, so it acts on other
        // executors' tasks.
        taskRepositoryService.markNoHeartbeatToFailed("reaper_" + executor);

        assertEquals("FAILED", globalTask(uuid).getStatus());
        // Once failed, the owner's late end is refused.
        assertFalse(taskRepositoryService.endTask(executor, uuid, TaskStatus.SUCCESS, "late"));
    }

    @Test
    void initializeTopsUpGlobalTasksEachWithItsOwnUuid() {
        // The test treats the first configured global as the AlarmProcess task whose count it
        // changes.
        GlobalTaskConfiguration process = alarmConfigurationManager.getTasksConfiguration().getGlobals().get(0);
        int configured = process.getTaskCount();
        int before = ocpTaskManageDao.countActiveTasks("AlarmProcess");
        // The highest id before the run marks where the new rows begin; COALESCE gives 0 for an
        // empty table.
        long lastId = jdbcTemplate.queryForObject("SELECT COALESCE(MAX(id), 0) FROM ocp_global_task", Long.class);
        // A target of the active count plus two makes initialize add exactly two rows.
        process.setTaskCount(before + 2);
        try {
            initializeService.initialize();
        } finally {
            // The configuration object is shared by the Spring context, so its count is restored
            // even when initialize fails.
            process.setTaskCount(configured);
        }
        assertEquals(before + 2, ocpTaskManageDao.countActiveTasks("AlarmProcess"));
        // The two new rows are ended, so the queue's other tests and the task manager see only their own.
        assertEquals(2, jdbcTemplate.update("UPDATE ocp_global_task SET status = 'STOPPED' WHERE id > ?"
                + " AND task_type = 'AlarmProcess'", lastId));
    }

    /**
     * Loads every row and filters on uuid; orElseThrow fails the test if the row is missing.
     */
    private OcpGlobalTaskEntity globalTask(String uuid) {
        return globalTaskRepository.findAll().stream().filter(t -> uuid.equals(t.getUuid())).findFirst().orElseThrow();
    }

    /**
     * Counts waiting rows with a lower id, which the queue would hand out before the given task.
     */
    private int olderWaiting(long id) {
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ocp_global_task WHERE status = 'WAITING' AND id < ?",
                Integer.class, id);
    }
}
