/*
 * Covers searching alarm events and counting backup alarms against the metadb. Alarms are raised
 * through fixtures for clusters the metadb knows, or through the alarm service with hand-set
 * labels. The searches then check which alarms are found and how an alarm's detail resolves its
 * target. Making an alarm INACTIVE moves it from the active results to the history results. Backup
 * counts per alarm type are read after refreshAlarmStat and grouped by cluster name and id.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.alarm;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.eventRule;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTypeStatics;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Searching alarm events and counting backup alarms, against the metadb.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmSearchServiceTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private OcpAlarmSearchService searchService;

    @Autowired
    private OcpAlarmServiceImpl alarmService;

    @Autowired
    private OcpAlarmRuleService ruleService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void searchFindsTheAlarmsOfReadableClustersAndTheirDetail() {
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        String alarmType = unique("cluster_event");
        // An OCEANBASE cluster event rule for a unique type, so searches by type see only this
        // test's alarms.
        OcpAlarmRule rule = eventRule(alarmType, OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER);
        // Every cluster: a target of the app type and scope that lists no instance.
        rule.setAlarmTargets(List.of(new AlarmTarget(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, new ArrayList<>(),
                new ArrayList<>())));
        // The rule must exist before alarms of its type are raised.
        ruleService.create(rule);
        ObClusterOverviewEntity readable = fixtures.cluster();
        // A null time leaves the alarm's time to the fixture.
        OcpAlarm alarm = fixtures.raise(alarmType, readable, null);
        // An alarm naming a cluster that the metadb does not hold, with id 12; the search below
        // must not return it.
        alarmService.create(alarm(alarmType, "ob_cluster_name", unique("unknown_cluster"), "ob_cluster_id", "12"));

        // Page 0 of size 10, by type, holds only the alarm of the known cluster; its name is
        // expected as "name of " plus the type.
        List<OcpAlarm> found = searchService.search(0, 10,
                EventSearchCondition.builder().alarmType(alarmType).build()).getContents();
        assertEquals(List.of(alarm.getId()), found.stream().map(OcpAlarm::getAlarmId).toList());
        assertEquals("name of " + alarmType, found.get(0).getName());
        assertEquals(List.of(alarm.getId()), alarmService.getByAlarmIds(List.of(alarm.getId())).stream()
                .map(OcpAlarm::getId).toList());

        // The detail resolves the target to the metadb cluster, and the ob_cluster target label
        // carries that cluster's name.
        OcpAlarm detail = alarmService.getAlarmOrRecord(alarm.getId());
        assertEquals(readable.getName(), detail.getAlarmTarget().getIncludeTargets().get(0).getCluster().getName());
        assertEquals(readable.getName(), detail.getTargetLabels().get("ob_cluster"));

        // Once INACTIVE, the alarm leaves the active search and shows up in the history search
        // with status INACTIVE.
        alarmService.batchUpdateStatus(List.of(alarm.getId()), OcpAlarmStatus.INACTIVE);
        EventSearchCondition byType = EventSearchCondition.builder().alarmType(alarmType).build();
        assertEquals(0, searchService.searchActivedAlarms(byType, PageRequest.of(0, 10)).getContent().stream()
                .filter(t -> t.getId().equals(alarm.getId())).count());
        assertEquals(List.of(OcpAlarmStatus.INACTIVE), searchService.searchHistoryAlarms(
                EventSearchCondition.builder().alarmType(alarmType).build(), PageRequest.of(0, 10)).getContent()
                .stream().filter(t -> t.getAlarmId().equals(alarm.getId())).map(OcpAlarm::getStatus).toList());

        // An id that cannot exist, such as -1, is refused with ALARM_ALARM_NOT_EXIST.
        OcpException ex = assertThrows(OcpException.class, () -> alarmService.getAlarmOrRecord(-1L));
        assertEquals(ErrorCodes.ALARM_ALARM_NOT_EXIST, ex.getErrorCode());
    }

    @Test
    void activeAlarmsPageCountsEveryAlarmFound() {
        // Two ACTIVE alarms of a new type make sure the total is at least 2.
        String alarmType = unique("paged");
        ruleService.create(eventRule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        alarmService.create(alarm(alarmType, "svr_ip", AlarmTestFixtures.uniqueIp()));
        alarmService.create(alarm(alarmType, "svr_ip", AlarmTestFixtures.uniqueIp()));
        // Page size 1 limits only the content, so the total counts every active alarm;
        // searchActiveAlarms since one day ago must report the same total.
        long total = searchService.searchActivedAlarms(EventSearchCondition.builder()
                .statuses(List.of(OcpAlarmStatus.ACTIVE)).build(), PageRequest.of(0, 1)).getTotalElements();
        assertEquals(total, searchService.searchActiveAlarms(OffsetDateTime.now().minusDays(1L), 2).getPage()
                .getTotalElements());
    }

    @Test
    void backupAlarmsAreCountedPerReadableCluster() {
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        // The cluster's name and obClusterId are what backup counts are grouped by.
        ObClusterOverviewEntity cluster = fixtures.cluster();
        String name = cluster.getName();
        Long id = cluster.getObClusterId();
        OcpAlarmRule rule = eventRule(unique("backup"), OcpAppType.OCP, OcpAlarmScope.BACKUP);
        ruleService.create(rule);
        // Backup alarms name their cluster, as the built-in backup rules do.
        jdbcTemplate.update("UPDATE ocp2_alarm_rule SET target_labels_json = '[\"ob_cluster_name\",\"ob_cluster_id\"]'"
                + " WHERE alarm_type = ?", rule.getAlarmType());
        // The alarm is raised after the target labels are set, so it carries the cluster's name
        // and id.
        OcpAlarm alarm = fixtures.raise(rule.getAlarmType(), cluster, null);
        List<AlarmTypeStatics> expected = List.of(new AlarmTypeStatics(rule.getAlarmType(), 1L));

        // Counts are refreshed before each read, so each check sees the alarms' current status.
        searchService.refreshAlarmStat();
        assertEquals(expected, searchService.alarmStaticsByAlarmType(OcpAppType.OCP, OcpAlarmScope.BACKUP,
                name, id));
        // With no name or id, the counts cover every cluster and must include this one.
        assertTrue(searchService.alarmStaticsByAlarmType(OcpAppType.OCP, OcpAlarmScope.BACKUP, null, null)
                .containsAll(expected));

        // Once INACTIVE, the alarm drops out of the active counts and is counted in the history
        // counts instead.
        alarmService.batchUpdateStatus(List.of(alarm.getId()), OcpAlarmStatus.INACTIVE);
        searchService.refreshAlarmStat();
        assertEquals(List.of(), searchService.alarmStaticsByAlarmType(OcpAppType.OCP, OcpAlarmScope.BACKUP,
                name, id));
        assertEquals(expected, searchService.alarmHistoryStaticsByAlarmType(OcpAppType.OCP, OcpAlarmScope.BACKUP,
                name, id));

        // Only some app type and scope pairs are supported; OCEANBASE CLUSTER fails with this
        // message.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> searchService
                .alarmStaticsByAlarmType(OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, name, id));
        assertEquals("alarm scope is not supported!", ex.getMessage());
    }
}
