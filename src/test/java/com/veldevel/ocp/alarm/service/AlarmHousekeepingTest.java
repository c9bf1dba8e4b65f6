/*
 * Runs three housekeeping jobs against the test database and checks which rows each one moves,
 * deletes or resolves. Each test first stores a rule and a detect rule for its own alarm type. It
 * then seeds rows, either through the JPA repositories or through raw JDBC inserts that return
 * generated ids, runs one job and checks the rows by id. Rows dated 100 days back stand for
 * expired data and rows dated now for data that must stay. The detect rule's 600-second timeout
 * separates an event updated an hour ago from one just updated.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmDetectRuleRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmFilterEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmFilterRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.schedule.AlarmScheduledJobs;
import com.veldevel.ocp.alarm.task.ArchiveAlarmHistoryDataTask;
import com.veldevel.ocp.core.task.common.Context;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Housekeeping of the alarm tables: the archive of old rows, the removal of finished events and
 * the resolving of events whose detect rule timed them out.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmHousekeepingTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private OcpAlarmFilterRepository filterRepository;

    @Autowired
    private OcpAlarmEventRepository eventRepository;

    @Autowired
    private OcpAlarmEventHistoryRepository historyRepository;

    @Autowired
    private OcpAlarmRuleRepository ruleRepository;

    @Autowired
    private OcpAlarmDetectRuleRepository detectRuleRepository;

    @Autowired
    private AlarmScheduledJobs alarmScheduledJobs;

    @Autowired
    private OcpAlarmServiceImpl ocpAlarmService;

    /**
     * Every row a test seeds carries this alarm type. The nanoTime suffix keeps those rows apart
     * from rows of other runs, and JUnit's new instance per test method gives each test its own
     * value.
     */
    private final String type = "housekeeping_" + System.nanoTime();

    @Test
    void archiveMovesExpiredRowsAndKeepsFreshOnes() {
        rule(600);
        // The assertions below rely on a hundred days back lying past whatever retention the
        // archive task applies, and on now lying inside it.
        OffsetDateTime old = OffsetDateTime.now().minusDays(100);
        OffsetDateTime now = OffsetDateTime.now();
        // The filter is created now, but its untilAt is a day ago, so the archive task is expected
        // to move it into ocp2_alarm_filter_history under the same id.
        long filter = filterRepository.save(OcpAlarmFilterEntity.builder().description(type)
                .alarmTypesJson("[\"" + type + "\"]").untilAt(now.minusDays(1)).build()).getId();
        // The alarm ids 1 and 2 of these history rows point at no seeded event; only their dates
        // matter here.
        long oldHistory = history(1L, "Resolved", old).getId();
        long freshHistory = history(2L, "Resolved", now).getId();
        long oldEvent = event("Active", old).getId();
        long freshEvent = event("Active", now).getId();
        // Notifications are archived, not only deleted: the old one must reappear under its id in
        // ocp2_alarm_notification_history, and the fresh one must stay in the live table.
        String notification = "INSERT INTO ocp2_alarm_notification (gmt_create, alarm_type, status) VALUES (?, ?, 'Success')";
        long oldNotification = insert(notification, old, type);
        long freshNotification = insert(notification, now, type);
        String record = "INSERT INTO ocp_alarm_event_record (create_time, labels, alarm_id, status, level) VALUES (?, ?, 1, 'Active', 1)";
        // The link row binds only the date parameter, so insert is called with no extra values for
        // it.
        String link = "INSERT INTO ocp_alarm_event_notification (create_time, alarm_id, alarm_notification_id) VALUES (?, 1, 1)";
        String snapshot = "INSERT INTO event_snapshot (create_time, event_type) VALUES (?, ?)";

        // Each pair is {old id, fresh id} and must sit at the same index as its table in tables,
        // because the loop below matches them by position.
        List<long[]> deleted = List.of(new long[] {oldHistory, freshHistory}, new long[] {oldEvent, freshEvent},
                new long[] {insert(record, old, type), insert(record, now, type)},
                new long[] {insert(link, old), insert(link, now)},
                new long[] {insert(snapshot, old, type), insert(snapshot, now, type)});
        List<String> tables = List.of("ocp2_alarm_event_history", "ocp2_alarm_event", "ocp_alarm_event_record",
                "ocp_alarm_event_notification", "event_snapshot");

        // The task is built with new and an empty Context, outside the scheduler, and runs once
        // over all the seeded tables.
        new ArchiveAlarmHistoryDataTask().run(new Context());

        assertEquals(List.of(0, 1), List.of(count("ocp2_alarm_filter", filter), count("ocp2_alarm_filter_history", filter)));
        assertEquals(List.of(0, 1, 1, 0), List.of(count("ocp2_alarm_notification", oldNotification),
                count("ocp2_alarm_notification_history", oldNotification),
                count("ocp2_alarm_notification", freshNotification),
                count("ocp2_alarm_notification_history", freshNotification)));
        // For every table the old row's count must be 0 and the fresh row's count 1. The table
        // name is the assertion message, so a failure names the table.
        for (int i = 0; i < tables.size(); i++) {
            String table = tables.get(i);
            assertEquals(List.of(0, 1), List.of(count(table, deleted.get(i)[0]), count(table, deleted.get(i)[1])), table);
        }
    }

    @Test
    void removeInactiveEventsDeletesOnlyFinishedEvents() {
        // Both events are updated now, so only their status separates them: the Inactive one must
        // be removed and the Active one kept.
        rule(600);
        long inactive = event("Inactive", OffsetDateTime.now()).getId();
        long active = event("Active", OffsetDateTime.now()).getId();

        alarmScheduledJobs.removeInactiveAlarmEvents();

        assertEquals(List.of(false, true), List.of(eventRepository.existsById(inactive), eventRepository.existsById(active)));
    }

    @Test
    void resolveByTimeoutResolvesEventsOlderThanTheirDetectRuleTimeout() {
        // With a 600-second timeout, an event last updated an hour ago (3600 s) has timed out,
        // while one updated now (0 s) has not.
        rule(600);
        OcpAlarmEventEntity timedOut = event("Active", OffsetDateTime.now().minusHours(1));
        OcpAlarmEventEntity fresh = event("Active", OffsetDateTime.now());
        // The history row uses the event's id as its alarmId and shares its updatedAt, so
        // resolving the event is expected to resolve this row too.
        OcpAlarmEventHistoryEntity timedOutHistory = history(timedOut.getId(), "Active", timedOut.getUpdatedAt());

        ocpAlarmService.resolveByTimeout();

        OcpAlarmEventEntity resolved = eventRepository.findById(timedOut.getId()).orElseThrow();
        assertEquals("Inactive", resolved.getStatus());
        assertNotNull(resolved.getResolvedAt());
        OcpAlarmEventHistoryEntity resolvedHistory = historyRepository.findById(timedOutHistory.getId()).orElseThrow();
        assertEquals("Inactive", resolvedHistory.getStatus());
        assertNotNull(resolvedHistory.getResolvedAt());
        // The test inserts no event record itself, so this single Inactive row in
        // ocp_alarm_event_record must come from the resolve.
        assertEquals(1, jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM ocp_alarm_event_record WHERE alarm_id = ? AND status = 'Inactive'",
                Integer.class, timedOut.getId()));
        OcpAlarmEventEntity kept = eventRepository.findById(fresh.getId()).orElseThrow();
        assertEquals("Active", kept.getStatus());
        assertNull(kept.getResolvedAt());
    }

    /**
     * A disabled rule of this test's alarm type that nothing detects or auto-resolves, with a detect
     * rule that times its events out after the given seconds.
     */
    private void rule(int resolveTimeoutSeconds) {
        ruleRepository.save(OcpAlarmRuleEntity.builder().alarmType(type).appType("OB").scope("cluster")
                .level(2).isBuildIn(false).isEnabled(false).autoResolved(false).build());
        // Level 2 matches the level of every event and history row the helpers create.
        detectRuleRepository.save(OcpAlarmDetectRuleEntity.builder().alarmTemplateId(0L).alarmType(type)
                .level(2).resolveTimeoutSeconds(resolveTimeoutSeconds).isDefault(true).build());
    }

    /**
     * Saves an event of this test's type with activeAt and updatedAt both set to the given time,
     * so that time is its age for archiving and timeout. The returned entity carries the generated
     * id.
     */
    private OcpAlarmEventEntity event(String status, OffsetDateTime updatedAt) {
        OcpAlarmEventEntity entity = new OcpAlarmEventEntity();
        entity.setAlarmType(type);
        entity.setAppType("OB");
        entity.setScope("cluster");
        entity.setLevel(2);
        entity.setStatus(status);
        entity.setTarget("t");
        entity.setQueryAlarmTarget("t");
        entity.setLabelsJson("{}");
        entity.setActiveAt(updatedAt);
        entity.setUpdatedAt(updatedAt);
        return eventRepository.save(entity);
    }

    /**
     * Saves a history row for the given alarm id with both timestamps set to the given time; the
     * other columns are fixed test values.
     */
    private OcpAlarmEventHistoryEntity history(Long alarmId, String status, OffsetDateTime updatedAt) {
        OcpAlarmEventHistoryEntity entity = new OcpAlarmEventHistoryEntity();
        entity.setAlarmId(alarmId);
        entity.setAlarmType(type);
        entity.setLevel(2);
        entity.setStatus(status);
        entity.setLabelsJson("{}");
        entity.setActiveAt(updatedAt);
        entity.setUpdatedAt(updatedAt);
        return historyRepository.save(entity);
    }

    /**
     * Runs an insert whose first value is the row's date and returns the new id.
     */
    private long insert(String sql, OffsetDateTime at, Object... more) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            // The date is bound as a LocalDateTime, which drops the offset, so the column receives
            // the wall-clock time of the given moment.
            statement.setObject(1, at.toLocalDateTime());
            // Extra values bind from index 2 onward, after the date. For example, the snapshot
            // insert binds the date to 1 and the type to 2.
            for (int i = 0; i < more.length; i++) {
                statement.setObject(i + 2, more[i]);
            }
            return statement;
        }, keyHolder);
        // Reads the id the database generated for the inserted row.
        return keyHolder.getKey().longValue();
    }

    private int count(String table, long id) {
        // Counting by id gives 0 when a job removed the row and 1 when it is present. The table
        // name is concatenated because JDBC cannot bind identifiers.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE id = ?", Integer.class, id);
    }
}
