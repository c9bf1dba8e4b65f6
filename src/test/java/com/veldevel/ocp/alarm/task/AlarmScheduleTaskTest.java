/*
 * Runs the overview top-list schedule and the alarm-history archive schedule through the task
 * engine and checks what they do to alarm history rows. Each test inserts rows whose type, target,
 * app type and scope carry a nanoTime suffix, so the counts can be told apart from other rows.
 * runToEnd submits a schedule's template and polls its task instance until it leaves RUNNING.
 * awaitTop then polls the stored top list until it comes from that run or a later one, because
 * background runs of the same schedule also write lists.
 */
package com.veldevel.ocp.alarm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.service.OcpAlarmOverviewServiceImpl;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopItemView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopView;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The two schedules that the task engine runs: the overview top lists and the archive of alarm history.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmScheduleTaskTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private OcpAlarmEventHistoryRepository historyRepository;

    @Autowired
    private OcpAlarmOverviewServiceImpl overviewService;

    @Autowired
    private AlarmOverviewTopSchedule alarmOverviewTopSchedule;

    @Autowired
    private ArchiveAlarmHistorySchedule archiveAlarmHistorySchedule;

    @Test
    void overviewTopScheduleComputesTopListsFromHistory() throws Exception {
        String u = String.valueOf(System.nanoTime());
        // Yesterday noon lies inside the window, which ends at midnight today.
        OffsetDateTime yesterday = LocalDate.now().atStartOfDay(OffsetDateTime.now().getOffset()).minusHours(12)
                .toOffsetDateTime();
        String typeA = "type_a_" + u;
        String typeB = "type_b_" + u;
        String target1 = "target_1_" + u;
        String target2 = "target_2_" + u;
        // Yesterday holds three typeA rows (two on target1, one on target2) and two typeB rows on
        // target1.
        history(typeA, target1, u, yesterday);
        history(typeA, target1, u, yesterday);
        history(typeA, target2, u, yesterday);
        history(typeB, target1, u, yesterday);
        history(typeB, target1, u, yesterday);
        // This row is stamped now, after today's midnight, so it lies outside the window and must
        // not be counted.
        history(typeB, target1, u, OffsetDateTime.now());

        // The task instance id lets awaitTop skip top lists written by earlier runs.
        long id = runToEnd(alarmOverviewTopSchedule);

        OcpAlarmOverviewTopView rules = awaitTop("alarmRule", id);
        Map<String, Long> ruleCounts = counts(rules);
        assertEquals(3L, ruleCounts.get(typeA));
        // typeB counts 2, not 3, because its row from today is excluded.
        assertEquals(2L, ruleCounts.get(typeB));
        Map<String, Long> targetCounts = counts(awaitTop("alarmTarget", id));
        // target1 gets two typeA and two typeB rows from yesterday, which makes 4; target2 gets
        // one.
        assertEquals(4L, targetCounts.get(target1));
        assertEquals(1L, targetCounts.get(target2));
        // Filtering by this test's app type and scope leaves exactly its own targets, so the whole
        // map can be compared.
        Map<String, Long> scopeCounts = counts(overviewService.getAlarmOverviewTopDivide("app_" + u, "scope_" + u));
        assertEquals(Map.of(target1, 4L, target2, 1L), scopeCounts);
    }

    @Test
    void archiveScheduleDeletesExpiredHistoryAndKeepsFresh() throws Exception {
        String u = String.valueOf(System.nanoTime());
        // Rows 100 days old are expected to be deleted by the archive and current rows to be kept.
        OcpAlarmEventHistoryEntity expired = history("archive_" + u, "t", u, OffsetDateTime.now().minusDays(100));
        OcpAlarmEventHistoryEntity fresh = history("archive_" + u, "t", u, OffsetDateTime.now());

        runToEnd(archiveAlarmHistorySchedule);

        assertFalse(historyRepository.existsById(expired.getId()));
        assertTrue(historyRepository.existsById(fresh.getId()));
    }

    private OcpAlarmEventHistoryEntity history(String alarmType, String target, String u, OffsetDateTime at) {
        OcpAlarmEventHistoryEntity entity = new OcpAlarmEventHistoryEntity();
        // Distinct alarm ids per row, taken from nanoTime.
        entity.setAlarmId(System.nanoTime());
        entity.setAlarmType(alarmType);
        entity.setAppType("app_" + u);
        entity.setScope("scope_" + u);
        entity.setLevel(2);
        entity.setStatus("Resolved");
        entity.setQueryAlarmTarget(target);
        entity.setLabelsJson("{}");
        // Both timestamps are set to the same instant, so the result does not depend on which one
        // a schedule reads.
        entity.setActiveAt(at);
        entity.setUpdatedAt(at);
        return historyRepository.save(entity);
    }

    /**
     * Submits the schedule's template and waits (at most 30 s) for its task instance to end SUCCESSFUL.
     */
    private long runToEnd(ScheduleTemplateFactory factory) throws InterruptedException {
        long id = taskInstanceManager.submitTaskBySystem(factory.getTemplate(), new Context()).getId();
        // The loop starts from RUNNING, so it always sleeps and reads the real state at least
        // once.
        String state = TaskState.RUNNING.getValue();
        for (int i = 0; i < 300 && TaskState.RUNNING.getValue().equals(state); i++) {
            Thread.sleep(100);
            state = taskInstanceRepository.findById(id).orElseThrow().getState();
        }
        assertEquals(TaskState.SUCCESSFUL.getValue(), state);
        return id;
    }

    /**
     * The top list once it is read from this run or a later one (a run the background schedule started).
     */
    private OcpAlarmOverviewTopView awaitTop(String ruleType, long taskId) throws InterruptedException {
        OcpAlarmOverviewTopView view = overviewService.getAlarmOverviewTop(ruleType);
        // Polls for at most 30 s while the list comes from an older task. After that the last view
        // is returned, and the assertions decide.
        for (int i = 0; i < 300 && view.getExtraInfo().getSearchTaskId() < taskId; i++) {
            Thread.sleep(100);
            view = overviewService.getAlarmOverviewTop(ruleType);
        }
        return view;
    }

    private static Map<String, Long> counts(OcpAlarmOverviewTopView view) {
        // The merge function Long::sum adds up duplicate titles; without it, toMap throws
        // IllegalStateException on a repeated key.
        return view.getContents().stream()
                .collect(Collectors.toMap(OcpAlarmOverviewTopItemView::getTitle, OcpAlarmOverviewTopItemView::getCount,
                        Long::sum));
    }
}
