/*
 * Tests the alarm rule service over METRIC rules built from catalogue metrics. It covers create,
 * update, get and delete, the link between a rule and the groups it names, and the guard on
 * built-in rules. It also checks the rule list handed to detection. A rule's detect expression is
 * built from its metric, symbol and threshold, and its level is taken from its detect rule. The
 * built-in flag is set through the repository, since the service never sets it.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmRuleRepository;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.ExpressionType;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Managing alarm rules and listing them for detection.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmRuleServiceTest {

    @Autowired
    private OcpAlarmRuleService ruleService;
    @Autowired
    private OcpAlarmRuleRepository ruleRepository;
    @Autowired
    private OcpAlarmMetaService metaService;
    @Autowired
    private OcpAlarmGroupService groupService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * A new METRIC rule of the OCP service scope: "metric > threshold" at level 2.
     */
    static OcpAlarmRule metricRule(String alarmType, String metric, String threshold) {
        // A plain rule set enabled and auto-resolving, evaluated every 60 s and resolved after 600
        // s without a new firing.
        OcpAlarmRule rule = new OcpAlarmRule();
        rule.setAlarmType(alarmType);
        rule.setAppType(OcpAppType.OCP);
        rule.setScope(OcpAlarmScope.SERVICE);
        rule.setName("rule " + alarmType);
        // The templates use ${...} placeholders for the target and the value.
        rule.setSummaryTemplate("${alarm_target} high");
        rule.setDescriptionTemplate("value ${value}");
        rule.setIsEnabled(true);
        rule.setAutoResolved(true);
        rule.setEvaluationIntervalSeconds(60);
        rule.setResolveTimeoutSeconds(600);
        // A single level-2 detect rule that must hold for 60 s; the list is mutable so the service
        // can change it.
        rule.setAlarmDetectRules(new ArrayList<>(List.of(OcpAlarmDetectRule.builder().level(2).durationSeconds(60)
                .alarmExpression(AlarmExpression.builder().metric(metric).symbol(">").threshold(threshold).build())
                .build())));
        return rule;
    }

    @Test
    void createUpdateGetAndDeleteRule() {
        String key = unique("m");
        // The rule's metric must already exist in the alarm-metric catalogue; the helper derives
        // one for the key.
        OcpAlarmMetricMeta meta = OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        String alarmType = unique("test_rule");
        // A group with the alarm type's name, which the rule then names as one of its groups.
        OcpAlarmGroup group = groupService.create(OcpAlarmGroup.builder().name(alarmType).build());
        OcpAlarmRule rule = metricRule(alarmType, key, "80");
        rule.setAlarmGroupNames(List.of(alarmType));

        OcpAlarmRule created = ruleService.create(rule);
        // Creating the rule adds its alarm type to the named group's types.
        assertEquals(List.of(alarmType), groupService.get(group.getId()).getAlarmTypes());
        OcpAlarmDetectRule detectRule = created.getAlarmDetectRules().get(0);
        // From metric key, ">" and "80" the service builds the expression "key > 80", marks it
        // METRIC and resolves the alarm metric from the catalogue.
        assertEquals(ExpressionType.METRIC, detectRule.getExpressionType());
        assertEquals(key + " > 80", detectRule.getExpression());
        assertEquals(meta.getAlarmMetric(), detectRule.getAlarmMetric());
        // The rule's level comes from its only detect rule, level 2.
        assertEquals(2, created.getLevel());
        // Another rule for the same alarm type is refused with ALARM_DUPLICATE_RULE, even with
        // another threshold.
        BadRequestException duplicate = assertThrows(BadRequestException.class,
                () -> ruleService.create(metricRule(alarmType, key, "70")));
        assertEquals(ErrorCodes.ALARM_DUPLICATE_RULE, duplicate.getErrorCode());

        // The changed rule has no id, yet the update reaches the created rule, as the get by its
        // id shows the new threshold of 90.
        OcpAlarmRule changed = metricRule(alarmType, key, "90");
        // The same group is named again, so the update keeps the group link that the delete below
        // must remove.
        changed.setAlarmGroupNames(List.of(alarmType));
        ruleService.update(changed);
        assertEquals(key + " > 90", ruleService.get(created.getId()).getAlarmDetectRules().get(0).getExpression());
        assertEquals(created.getId(), ruleService.getByAlarmType(alarmType).getId());

        // Deleting by alarm type removes the rule and takes its type out of the group; get by the
        // old id is then refused with ALARM_RULE_NOT_EXIST.
        ruleService.delete(alarmType);
        assertNull(ruleService.tryGetByAlarmType(alarmType));
        assertEquals(List.of(), groupService.get(group.getId()).getAlarmTypes());
        BadRequestException gone = assertThrows(BadRequestException.class, () -> ruleService.get(created.getId()));
        assertEquals(ErrorCodes.ALARM_RULE_NOT_EXIST, gone.getErrorCode());
    }

    @Test
    void builtInRuleCannotBeDeleted() {
        String alarmType = unique("test_rule");
        // No metric, threshold or detect rules, so the level is set directly; this rule is created
        // only to be marked built-in.
        OcpAlarmRule rule = metricRule(alarmType, null, null);
        rule.setAlarmDetectRules(null);
        rule.setLevel(3);
        ruleService.create(rule);
        // The flag is set on the stored entity and saved back through the repository.
        OcpAlarmRuleEntity entity = ruleRepository.findByAlarmType(alarmType).orElseThrow();
        entity.setIsBuildIn(true);
        ruleRepository.save(entity);

        // Deleting is refused with ALARM_CANNOT_DELETE_BUILT_IN_RULE, and the rule can still be
        // read by its type.
        BadRequestException refused = assertThrows(BadRequestException.class, () -> ruleService.delete(alarmType));
        assertEquals(ErrorCodes.ALARM_CANNOT_DELETE_BUILT_IN_RULE, refused.getErrorCode());
        assertEquals(alarmType, ruleService.getByAlarmType(alarmType).getAlarmType());
    }

    @Test
    void listForDetectHoldsEnabledMetricRules() {
        String key = unique("m");
        OcpAlarmMetricMeta meta = OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        String alarmType = unique("test_rule");
        ruleService.create(metricRule(alarmType, key, "80"));

        // The predicate keeps only this test's rule out of every rule listed for detection.
        List<OcpAlarmRule> rules = ruleService.listForDetect(Locale.US, r -> alarmType.equals(r.getAlarmType()));
        assertEquals(1, rules.size());
        OcpAlarmRule rule = rules.get(0);
        // A rule made without a template reports template id 0.
        assertEquals(0L, rule.getAlarmTemplateId());
        // Metric metas are keyed by alarm metric name and carry the catalogue's expression.
        assertEquals(meta.getMetricExpression(), rule.getAlarmMetricMetas().get(meta.getAlarmMetric()).getMetricExpression());
        assertEquals(key + " > 80", rule.getAlarmDetectRules().get(0).getExpression());
    }
}
