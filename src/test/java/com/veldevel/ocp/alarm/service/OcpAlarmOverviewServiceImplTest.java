/*
 * Exercises the alarm overview service. One test raises alarms on two clusters, one before and one
 * inside an hour-long period, resolves one and records a sent notification. It then checks the
 * active count per level, the period and previous-period counts, and the top-list settings. The
 * other test checks that a period with no length is refused. The period lies far in the past at a
 * random offset, so alarms from other runs seldom fall into it.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewConfigView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewStatisticView;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * The alarm overview: active alarms per level, the counts of a period against the previous one, and
 * the top-list settings.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmOverviewServiceImplTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private OcpAlarmOverviewServiceImpl overviewService;

    @Autowired
    private OcpAlarmServiceImpl alarmService;

    @Autowired
    private OcpAlarmNotificationRepository notificationRepository;

    @Test
    void overviewCountsActiveAlarmsAndThePeriods() {
        // The fixtures add clusters, cluster rules and raised alarms through the application
        // context.
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        ObClusterOverviewEntity c1 = fixtures.cluster();
        ObClusterOverviewEntity c2 = fixtures.cluster();
        // The rule covers both clusters; its alarms are counted under level 5, as the check after
        // raising shows.
        String alarmType = fixtures.clusterRule(5, c1, c2);
        // A period of one hour in the past that only this test's alarms fall into.
        OffsetDateTime start = OffsetDateTime.of(2001, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
                .plusMinutes(System.nanoTime() % 10_000_000L);
        // A baseline is taken because level-5 alarms from other tests may already be active.
        long level5Before = level5Count();
        // This alarm falls 30 minutes before the period, so it counts only for the previous cycle.
        fixtures.raise(alarmType, c1, start.minusMinutes(30));
        // Falls 30 minutes into the period; its id is kept so it can be resolved.
        Long current = fixtures.raise(alarmType, c2, start.plusMinutes(30)).getId();
        assertEquals(level5Before + 2, level5Count());

        // Resolving makes it count as resolved; the alarm count of 1 below shows it still belongs
        // to the period.
        alarmService.resolveAlarm(current, "done");
        // A successful notification for this alarm type, sent 31 minutes in, lies inside the
        // period.
        notificationRepository.save(OcpAlarmNotificationEntity.builder().alarmType(alarmType)
                .status(OcpNotificationStatus.SUCCESS.getValue()).sentAt(start.plusMinutes(31)).build());
        // The period is [start, start + 1 h]; the previous cycle of the same length holds the c1
        // alarm, hence the previous-cycle count of 1.
        OcpAlarmOverviewStatisticView view = overviewService.getAlarmOverviewBasicInfo(start, start.plusHours(1));
        assertEquals(1, view.getLastCycleAlarmCount());
        assertEquals(1, view.getAlarmCount());
        assertEquals(1, view.getResolvedCount());
        assertEquals(0, view.getSilenceCount());
        assertEquals(1, view.getNotifierSendSuccessCount());

        // The defaults are a top list of 10 with 3 sub-entries.
        OcpAlarmOverviewConfigView config = overviewService.getAlarmOverviewConfig();
        assertEquals(10, config.getTopCount());
        assertEquals(3, config.getSubTopCount());
    }

    @Test
    void overviewRefusesAnEmptyPeriod() {
        // Start equal to end is refused with COMMON_ILLEGAL_ARGUMENT.
        OffsetDateTime now = OffsetDateTime.now();
        OcpException ex = assertThrows(OcpException.class, () -> overviewService.getAlarmOverviewBasicInfo(now, now));
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, ex.getErrorCode());
    }

    /**
     * Maps each level to its active count and returns 0 when level 5 has none; toMap would throw
     * if a level were listed twice.
     */
    private long level5Count() {
        Map<Integer, Long> counts = overviewService.getAlarmOverviewActiveInfo().stream()
                .collect(Collectors.toMap(OcpAlarmOverviewSubTopInfo::getLevel, OcpAlarmOverviewSubTopInfo::getCount));
        return counts.getOrDefault(5, 0L);
    }
}
