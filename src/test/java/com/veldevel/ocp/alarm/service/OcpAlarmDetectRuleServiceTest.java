/*
 * Builds metric rules with helpers from the neighbouring rule and meta tests and checks the detect
 * rule service against them. One test saves a rule's detect rules, sees an unchanged second save
 * return null, deletes them by alarm type, and sees an unknown metric refused. The other test
 * checks that finding rules by metric matches whole alarm metrics, not substrings.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult.RelatedAlarm;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Storing the detect rules of an alarm type, and finding the rules that use a metric.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmDetectRuleServiceTest {

    @Autowired
    private OcpAlarmDetectRuleService detectRuleService;
    @Autowired
    private OcpAlarmRuleService ruleService;
    @Autowired
    private OcpAlarmMetaService metaService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void saveReadAndDeleteDetectRules() {
        String key = unique("m");
        // The alarm metric must exist before a rule can use it; the unknown metric further down
        // shows the refusal otherwise.
        OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        String alarmType = unique("test_detect");
        // A rule on this metric with threshold 80, which is stored below as the expression key >
        // 80.
        OcpAlarmRule rule = OcpAlarmRuleServiceTest.metricRule(alarmType, key, "80");
        // Each detect rule is first checked and completed against its rule; this same call refuses
        // the unknown metric later.
        rule.getAlarmDetectRules().forEach(d -> detectRuleService.fixAlarmDetectRule(rule, d));

        // The rule carries one detect rule, so one is saved.
        assertEquals(1, detectRuleService.saveAlarmDetectRules(rule).size());
        // Rules are read back by alarm type and template id 0.
        List<OcpAlarmDetectRule> stored = detectRuleService.getAlarmDetectRulesByAlarmTypeAndTemplateId(alarmType, 0L);
        assertEquals(key + " > 80", stored.get(0).getExpression());
        // the same rules again change nothing
        assertNull(detectRuleService.saveAlarmDetectRules(rule));
        // Deleting by alarm type reports the one row it removed.
        assertEquals(1, detectRuleService.deleteByAlarmType(alarmType));

        // The same rule shape, on a metric that was never created.
        OcpAlarmDetectRule unknownMetric = OcpAlarmRuleServiceTest.metricRule(alarmType, unique("absent"), "1")
                .getAlarmDetectRules().get(0);
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> detectRuleService.fixAlarmDetectRule(rule, unknownMetric));
        assertEquals(ErrorCodes.ALARM_METRIC_ABSENT_FOR_APPTYPE_SCOPE, refused.getErrorCode());
    }

    @Test
    void relatedRulesOfMetricMatchWholeAlarmMetrics() {
        String key = unique("m");
        OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        // its alarm metric contains the first one's as a substring
        OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key + "_x");
        String alarmType = unique("test_related");
        // Two rules, each on its own metric, so each alarm type maps to exactly one metric.
        ruleService.create(OcpAlarmRuleServiceTest.metricRule(alarmType, key, "80"));
        ruleService.create(OcpAlarmRuleServiceTest.metricRule(alarmType + "_x", key + "_x", "80"));

        // Looking up key must return the first alarm type alone, without the _x rule.
        List<RelatedAlarm> related = detectRuleService.queryRelatedAlarmRulesByMetric(key);
        assertEquals(List.of(alarmType), related.stream().map(RelatedAlarm::getAlarmType).toList());
    }
}
