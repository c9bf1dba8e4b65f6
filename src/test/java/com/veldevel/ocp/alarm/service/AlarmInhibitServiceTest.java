/*
 * Stores two inhibit rules as YAML and checks that inhibitAlarms marks, and returns, only the
 * alarms an enabled rule inhibits. A source-type alarm inhibits a target-type alarm only when
 * their connected label, the cluster name, has the same value.
 */
package com.veldevel.ocp.alarm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmInhibitEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmInhibitRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Inhibition by the rules stored in the inhibit table.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmInhibitServiceTest {

    @Autowired
    private AlarmInhibitService inhibitService;

    @Autowired
    private OcpAlarmInhibitRepository inhibitRepository;

    @Test
    void activeSourceInhibitsConnectedTargetsOfEnabledRules() {
        // The unique suffix keeps these alarm types apart from rules that other tests left in the
        // inhibit table.
        String u = AlarmTestFixtures.unique("inhibit");
        String source = "down_" + u;
        String target = "slow_" + u;
        // Active down_ alarms inhibit slow_ alarms that share ob_cluster_name; the inner rule
        // lists no connected labels of its own.
        inhibitRepository.save(rule(true, "alarmTypes: [" + source + "]\nconnectedLabels: [ob_cluster_name]\n"
                + "inhibitRule:\n  alarmTypes: [" + target + "]\n  connectedLabels: []\n"));
        // A disabled rule that would inhibit every target alarm is not applied.
        inhibitRepository.save(rule(false, "alarmTypes: [" + target + "]\nconnectedLabels: []\n"
                + "inhibitRule:\n  alarmTypes: [" + target + "]\n  connectedLabels: []\n"));
        // Alarm 2 shares cluster c1 with the active source, so it should be inhibited. Alarm 3 on
        // c2 could only be inhibited by the disabled rule.
        List<OcpAlarm> alarms = List.of(alarm(1L, source, "c1"), alarm(2L, target, "c1"), alarm(3L, target, "c2"));

        List<OcpAlarm> inhibited = inhibitService.inhibitAlarms(alarms);

        // The returned list holds only the inhibited alarm. The status check below shows that
        // inhibitAlarms also changes the passed alarms in place.
        assertEquals(List.of(2L), inhibited.stream().map(OcpAlarm::getId).collect(Collectors.toList()));
        assertEquals(List.of(OcpAlarmStatus.ACTIVE, OcpAlarmStatus.INHIBITED, OcpAlarmStatus.ACTIVE),
                alarms.stream().map(OcpAlarm::getStatus).collect(Collectors.toList()));
    }

    /**
     * Builds an inhibit rule entity from raw YAML text with a fixed English name; enabled decides
     * whether the service applies the rule.
     */
    private static OcpAlarmInhibitEntity rule(boolean enabled, String yaml) {
        return OcpAlarmInhibitEntity.builder().isEnabled(enabled).inhibitRuleYaml(yaml)
                .nameI18nJson("{\"name_en_US\":\"inhibit\"}").build();
    }

    private static OcpAlarm alarm(Long id, String alarmType, String cluster) {
        OcpLabels labels = new OcpLabels();
        labels.put("ob_cluster_name", cluster);
        OcpAlarm alarm = new OcpAlarm();
        alarm.setId(id);
        alarm.setAlarmType(alarmType);
        alarm.setLabels(labels);
        alarm.setStatus(OcpAlarmStatus.ACTIVE);
        return alarm;
    }
}
