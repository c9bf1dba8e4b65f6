/*
 * Exercises alarm filters (silences) end to end. It creates, reads, updates, searches and deletes
 * a filter through the filter service. It refreshes the global silencer so that new alarms are
 * checked against the current filters. Each test first creates an event rule for a fresh alarm
 * type, so that alarms of that type can be raised. A filter matches on an svr_ip label regular
 * expression, and an invalid expression is refused when the filter is created.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.alarm;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.eventRule;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.uniqueIp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmFilterRequest;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmFilterTimeRanges;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRange;
import com.veldevel.ocp.alarm.model.OcpAlarmTimeRangeType;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Managing alarm filters (silences) through the service, and their effect on raised alarms.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmFilterServiceTest {

    @Autowired
    private OcpAlarmFilterService filterService;

    @Autowired
    private OcpAlarmRuleService ruleService;

    @Autowired
    private OcpAlarmService alarmService;

    @Autowired
    private GlobalSilencer globalSilencer;

    /**
     * Builds a SERVICE-scope OCP filter for one alarm type; the svr_ip label holds a regular
     * expression, and untilAt one hour ahead keeps the filter in force for the whole test.
     */
    private static OcpAlarmFilter filter(String alarmType, String svrIpRegexp) {
        OcpLabels labels = new OcpLabels();
        labels.put("svr_ip", svrIpRegexp);
        return OcpAlarmFilter.builder().description(unique("silence")).appType(OcpAppType.OCP)
                .scope(OcpAlarmScope.SERVICE).alarmTypes(List.of(alarmType)).alarmLabels(labels)
                .untilAt(OffsetDateTime.now().plusHours(1)).build();
    }

    @Test
    void filterSilencesMatchingAlarmsUntilDeleted() {
        // A unique type means only this test's rule and filter can apply to the alarms raised
        // below.
        String alarmType = unique("filtered");
        ruleService.create(eventRule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        String silencedIp = uniqueIp();

        // The round trip of get, change and update must keep the id, and the later keyword search
        // relies on the changed description.
        OcpAlarmFilter created = filterService.create(filter(alarmType, silencedIp));
        OcpAlarmFilter changed = filterService.get(created.getId());
        changed.setDescription(created.getDescription() + "_changed");
        filterService.update(changed);
        // Page 1 of size 10, filtered by the changed description, must hold exactly the created
        // filter, and its status must be VALID while untilAt is in the future.
        List<OcpAlarmFilter> found = filterService.fetch(QueryAlarmFilterRequest.builder()
                .keyword(created.getDescription() + "_changed").build(), 1, 10).getContents();
        assertEquals(List.of(created.getId()), found.stream().map(OcpAlarmFilter::getId).toList());
        assertEquals(OcpAlarmFilter.AlarmFilterStatus.VALID, found.get(0).getStatus());

        // The silencer has to be refreshed after the filter is created, or the alarm raised next
        // would be checked against stale filters.
        globalSilencer.refresh(OffsetDateTime.now());
        // An alarm whose svr_ip matches the filter comes back SILENCED, while a different unique
        // IP stays ACTIVE, so the label expression decides.
        assertEquals(OcpAlarmStatus.SILENCED,
                alarmService.create(alarm(alarmType, "svr_ip", silencedIp)).getStatus());
        assertEquals(OcpAlarmStatus.ACTIVE,
                alarmService.create(alarm(alarmType, "svr_ip", uniqueIp())).getStatus());

        // After deletion a get must fail with ALARM_FILTER_NOT_EXIST rather than return a stale
        // filter.
        filterService.delete(created.getId());
        OcpException ex = assertThrows(OcpException.class, () -> filterService.get(created.getId()));
        assertEquals(ErrorCodes.ALARM_FILTER_NOT_EXIST, ex.getErrorCode());
    }

    /**
     * Checks that one matching daily range is enough to silence an alarm, even when another range
     * of the same filter never holds.
     */
    @Test
    void filterSilencesInAnyOfItsDailyRanges() {
        String alarmType = unique("filtered");
        ruleService.create(eventRule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        String silencedIp = uniqueIp();
        OcpAlarmFilter ranged = filter(alarmType, silencedIp);
        // The first range never holds (it ends before it starts); the second holds all day.
        ranged.setFilterTimeRange(new OcpAlarmFilterTimeRanges(OcpAlarmTimeRangeType.DAY,
                List.of(new OcpAlarmTimeRange("23:59", "00:00"), new OcpAlarmTimeRange("00:00", "23:59"))));
        // The filter is saved with both ranges, so the silencer sees them on its next refresh.
        filterService.create(ranged);

        // Refreshed at the current time, the all-day range is in force whatever the hour.
        globalSilencer.refresh(OffsetDateTime.now());
        assertEquals(OcpAlarmStatus.SILENCED,
                alarmService.create(alarm(alarmType, "svr_ip", silencedIp)).getStatus());
    }

    /**
     * An unclosed parenthesis makes the label value an invalid regular expression, so create must
     * fail with ALARM_FILTER_INVALID before anything is stored.
     */
    @Test
    void labelThatIsNoRegexpIsRefused() {
        OcpException ex = assertThrows(OcpException.class,
                () -> filterService.create(filter(unique("filtered"), "10.0.0.(")));
        assertEquals(ErrorCodes.ALARM_FILTER_INVALID, ex.getErrorCode());
    }
}
