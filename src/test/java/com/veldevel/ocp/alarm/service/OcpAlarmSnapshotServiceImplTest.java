/*
 * Integration test of when an alarm's event snapshot is collected and what the snapshot view
 * returns. AlarmTestFixtures, built on the application context, creates a cluster, a cluster-scope
 * rule and a raised alarm. The test then adds a collect group, an alarm metric and a snapshot by
 * hand, checking after each step whether collection is still wanted.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricRepository;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmRuleCollectGroupRepository;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotEntity;
import com.veldevel.ocp.alarm.metadb.repo.EventSnapshotRepository;
import com.veldevel.ocp.alarm.model.EventSnapshotInfo;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpEventType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Event snapshots: what an alarm's snapshot view shows, and whether a new snapshot is collected.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmSnapshotServiceImplTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private OcpAlarmSnapshotServiceImpl snapshotService;

    @Autowired
    private EventSnapshotRepository eventSnapshotRepository;

    @Autowired
    private AlarmRuleCollectGroupRepository collectGroupRepository;

    @Autowired
    private AlarmMetricRepository alarmMetricRepository;

    @Test
    void snapshotIsCollectedOncePerAlarmAndShownWithTheTypeMetrics() {
        // The fixtures take the context to get at the beans they need.
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        ObClusterOverviewEntity cluster = fixtures.cluster();
        String alarmType = fixtures.clusterRule(2, cluster);
        OcpAlarm alarm = fixtures.raise(alarmType, cluster, null);
        assertFalse(snapshotService.isAlarmNeedCollectSnapshot(alarm), "no collect group yet");

        // After a collect group of type OB_LOG and an alarm metric are saved for the type, the
        // same alarm now qualifies for collection.
        collectGroupRepository.save(AlarmRuleCollectGroupEntity.builder().alarmType(alarmType)
                .collectGroupType("OB_LOG").build());
        alarmMetricRepository.save(AlarmMetricEntity.builder().alarmType(alarmType).metric("ob_sql_rt").minStep(60L)
                .build());
        assertTrue(snapshotService.isAlarmNeedCollectSnapshot(alarm));

        // A snapshot saved by hand, keyed by the event type's string form and the alarm id, as the
        // service looks it up.
        EventSnapshotEntity snapshot = new EventSnapshotEntity();
        snapshot.setEventType(OcpEventType.AlarmEvent.toString());
        snapshot.setEventId(alarm.getId());
        snapshot.setSnapshotPath("/snapshots/" + alarmType);
        eventSnapshotRepository.save(snapshot);
        // The view lists the saved snapshot path together with the alarm metrics registered for
        // the type.
        EventSnapshotInfo info = snapshotService.getEventSnapshotInfo(OcpEventType.AlarmEvent, alarm.getId(),
                alarmType);
        assertEquals("/snapshots/" + alarmType, info.getSnapshots().get(0).getSnapshotPath());
        assertEquals("ob_sql_rt", info.getMetrics().get(0).getMetric());
        // Once the alarm has a snapshot of its own, it is not collected again.
        assertFalse(snapshotService.isAlarmNeedCollectSnapshot(alarm), "the alarm has its snapshot");

        // Another alarm of the type waits: the type had a snapshot in the last 3 minutes.
        OcpAlarm other = new OcpAlarm();
        // Id -1 has no snapshot of its own, so the refusal here can only come from the type's
        // recent snapshot.
        other.setId(-1L);
        other.setAlarmType(alarmType);
        assertFalse(snapshotService.isAlarmNeedCollectSnapshot(other));
    }
}
