/*
 * Integration tests that drive the alarm service against the metadb of the test profile. They
 * cover event-driven raising, raising under a template, self-cure marking, refusal of unknown or
 * disabled types, status changes with their records, recovery descriptions and streamed analysis.
 * Most tests register rules under unique alarm types through newEventRule, so alarms of one test
 * never match another's. The two fixed types are created only when absent. The self-cure test
 * reads captured stdout, because the observer reports there and runs apart from the calling
 * thread.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.alarm;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.eventRule;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.uniqueIp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventHistoryRepository;
import com.veldevel.ocp.alarm.model.AlarmAnalyzeParam;
import com.veldevel.ocp.alarm.model.AlarmExpression;
import com.veldevel.ocp.alarm.model.AlarmRecord;
import com.veldevel.ocp.alarm.model.AlarmRecoverDescription;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.ScopeAlarmRule;
import com.veldevel.ocp.core.event.SystemParameterNotTakenEffectEvent;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Raising, resolving, explaining and analysing alarm events through the service, against the
 * metadb, and the self-cure plans of the alarm types that have one.
 */
@SpringBootTest
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class OcpAlarmServiceImplTest {

    /**
     * The alarm type that a published SystemParameterNotTakenEffectEvent is stored under, as the
     * first test asserts.
     */
    private static final String PARAMETER_ALARM = "system_parameter_not_taken_effect";

    /**
     * The alarm type that the test profile lists under ocp.stub.selfcure.alarm-types.
     */
    private static final String SELFCURE_ALARM = "selfcure_test_alarm";

    @Autowired
    private OcpAlarmServiceImpl alarmService;

    @Autowired
    private OcpAlarmRuleService ruleService;

    @Autowired
    private OcpAlarmSearchService searchService;

    @Autowired
    private OcpAlarmMetaService metaService;

    @Autowired
    private OcpAlarmTemplateService templateService;

    /**
     * Read directly to check the status string that batchUpdateStatus writes to the event history.
     */
    @Autowired
    private OcpAlarmEventHistoryRepository historyRepository;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Seeds metric_meta and monitor_metric_sample rows for the recovery-description test.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Registers an event rule of OCP app type and SERVICE scope under a fresh unique alarm type
     * and returns that type, so alarms raised with it match only this test's rule.
     */
    private String newEventRule() {
        String alarmType = unique("event");
        ruleService.create(eventRule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        return alarmType;
    }

    @Test
    void publishedParameterEventRaisesOneAlarm() {
        // The type name is fixed, so an earlier run or test may already have created the rule;
        // creating it only when the lookup returns null keeps the test rerunnable.
        if (ruleService.tryGetByAlarmType(PARAMETER_ALARM) == null) {
            ruleService.create(eventRule(PARAMETER_ALARM, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        }
        String ip = uniqueIp();
        HashMap<String, String> labels = new HashMap<>();
        labels.put("svr_ip", ip);
        labels.put("parameter", unique("parameter"));
        // The identical event is published twice on purpose: the search below expects exactly one
        // alarm, so the repeat with the same labels must merge into the existing active alarm
        // rather than add a second.
        eventPublisher.publishEvent(new SystemParameterNotTakenEffectEvent(this, labels));
        eventPublisher.publishEvent(new SystemParameterNotTakenEffectEvent(this, labels));

        // The parameter label is unique to this test, so a keyword search on it returns only the
        // alarms raised here.
        List<OcpAlarm> alarms = searchService.searchActivedAlarms(EventSearchCondition.builder()
                .keyword(labels.get("parameter")).build(), PageRequest.of(0, 10)).getContent();
        assertEquals(1, alarms.size());
        assertEquals(PARAMETER_ALARM, alarms.get(0).getAlarmType());
        assertEquals(OcpAlarmStatus.ACTIVE, alarms.get(0).getStatus());
        // The target is rendered from the svr_ip label as "svr_ip=<ip>".
        assertEquals("svr_ip=" + ip, alarms.get(0).getTarget());
    }

    @Test
    void alarmCoveredByATemplateIsRaisedUnderItWithItsLevel() {
        String alarmType = newEventRule();
        // One detect rule at level 1 with zero duration, in a SERVICE-scope rule for the new type,
        // so the template decides the level the alarm gets.
        ScopeAlarmRule scopeRule = new ScopeAlarmRule();
        scopeRule.setAlarmType(alarmType);
        scopeRule.setScope(OcpAlarmScope.SERVICE);
        scopeRule.setEvaluationIntervalSeconds(60);
        scopeRule.setResolveTimeoutSeconds(300);
        scopeRule.setAlarmDetectRules(new ArrayList<>(List.of(OcpAlarmDetectRule.builder().level(1).durationSeconds(0)
                .build())));
        OcpAlarmTemplate template = new OcpAlarmTemplate();
        template.setName(unique("template"));
        template.setDescription("raises the alarm at level 1");
        template.setAppType(OcpAppType.OCP);
        template.setEnabled(true);
        template.setNameI18n(new HashMap<>());
        template.setDescriptionI18n(new HashMap<>());
        // Scope rules are keyed by the scope name "Service".
        template.setSocpeAlarmRules(new HashMap<>(Map.of("Service", new ArrayList<>(List.of(scopeRule)))));
        Long templateId = templateService.createAlarmTemplate(template).getId();
        // A target of OCP app type and SERVICE scope, with empty lists, puts the service-scope
        // alarm under this template.
        templateService.setAlarmTemplateTargets(templateId, new ArrayList<>(List.of(new AlarmTarget(OcpAppType.OCP,
                OcpAlarmScope.SERVICE, new ArrayList<>(), new ArrayList<>()))));

        OcpAlarm alarm = alarmService.create(alarm(alarmType, "svr_ip", uniqueIp()));
        // The level comes from the template's detect rule, and the template id is added to the
        // alarm as the alarm_template_id label.
        assertEquals(1, alarm.getLevel());
        assertEquals(templateId.toString(), alarm.getLabels().get("alarm_template_id"));
    }

    @Test
    void alarmOfATypeWithAPlanIsMarkedAndTheObserverAsksForItsPlan(CapturedOutput output) throws Exception {
        // Same create-if-absent step as above, for the type the test profile lists as having a
        // self-cure plan.
        if (ruleService.tryGetByAlarmType(SELFCURE_ALARM) == null) {
            ruleService.create(eventRule(SELFCURE_ALARM, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        }
        OcpAlarm other = alarmService.create(alarm(newEventRule(), "svr_ip", uniqueIp()));
        OcpAlarm listed = alarmService.create(alarm(SELFCURE_ALARM, "svr_ip", uniqueIp()));
        // The contain_selfcure label is "0" for a type outside the profile's list and "1" for a
        // listed one.
        assertEquals("0", other.getLabels().get("contain_selfcure"));
        assertEquals("1", listed.getLabels().get("contain_selfcure"));

        String plan = "contingency plan of event ";
        // Polls captured stdout every 100 ms, at most 100 times (about 10 seconds), until the
        // observer logs the listed alarm's plan request. The trailing comma keeps id 12 from
        // matching a line for id 123.
        for (int i = 0; i < 100 && !output.getOut().contains(plan + listed.getId() + ","); i++) {
            Thread.sleep(100);
        }
        assertTrue(output.getOut().contains(plan + listed.getId() + ","));
        // The unlisted alarm's id must never appear in a plan request.
        assertFalse(output.getOut().contains(plan + other.getId() + ","));
    }

    @Test
    void alarmOfUnknownOrDisabledTypeIsNotStored() {
        // An alarm type with no rule is refused with ALARM_RULE_NOT_EXIST rather than stored.
        OcpException ex = assertThrows(OcpException.class,
                () -> alarmService.create(alarm(unique("unknown"), "svr_ip", uniqueIp())));
        assertEquals(ErrorCodes.ALARM_RULE_NOT_EXIST, ex.getErrorCode());

        OcpAlarmRule disabled = eventRule(unique("disabled"), OcpAppType.OCP, OcpAlarmScope.SERVICE);
        disabled.setIsEnabled(false);
        ruleService.create(disabled);
        // For a disabled rule, create does not throw: it returns the alarm with status DISABLED
        // and a null id, so nothing was saved.
        OcpAlarm alarm = alarmService.create(alarm(disabled.getAlarmType(), "svr_ip", uniqueIp()));
        assertEquals(OcpAlarmStatus.DISABLED, alarm.getStatus());
        assertNull(alarm.getId());
    }

    @Test
    void resolveAndBatchUpdateChangeTheStatusAndWriteRecords() {
        String alarmType = newEventRule();
        OcpAlarm first = alarmService.create(alarm(alarmType, "svr_ip", uniqueIp()));
        OcpAlarm second = alarmService.create(alarm(alarmType, "svr_ip", uniqueIp()));

        // Resolving stores the comment and sets resolvedAt, and it adds a record after the one
        // written at creation.
        alarmService.resolveAlarm(first.getId(), "fixed by hand");
        OcpAlarm resolved = alarmService.getAlarmOrRecord(first.getId());
        assertEquals(OcpAlarmStatus.RESOLVED, resolved.getStatus());
        assertEquals("fixed by hand", resolved.getResolveComment());
        assertNotNull(resolved.getResolvedAt());
        // Sorted by id, the records read ACTIVE (creation) then RESOLVED (the resolve call).
        assertEquals(List.of(OcpAlarmStatus.ACTIVE, OcpAlarmStatus.RESOLVED), alarmService.getAlarmRecords(
                first.getId(), PageRequest.of(0, 10, Sort.by("id"))).map(AlarmRecord::getStatus).getContent());

        // The return value counts updated alarms: one id given, one updated.
        assertEquals(1, alarmService.batchUpdateStatus(List.of(second.getId()), OcpAlarmStatus.INACTIVE));
        assertEquals(OcpAlarmStatus.INACTIVE, alarmService.getAlarmOrRecord(second.getId()).getStatus());
        // The history entry holds the status as the text "Inactive".
        assertEquals("Inactive", historyRepository.findByAlarmId(second.getId()).orElseThrow().getStatus());

        // Id -1 matches no alarm, so resolving it fails with ALARM_ALARM_NOT_EXIST.
        OcpException ex = assertThrows(OcpException.class, () -> alarmService.resolveAlarm(-1L, "none"));
        assertEquals(ErrorCodes.ALARM_ALARM_NOT_EXIST, ex.getErrorCode());
    }

    @Test
    void recoverDescriptionGivesTheAlarmHostsLastValueBeforeRecovery() {
        // A monitor metric, the alarm metric made from it and a rule on that alarm metric.
        String metric = unique("recover_metric");
        // The metric key doubles as its group name, and the labels column lists app and svr_ip as
        // the metric's label keys.
        jdbcTemplate.update("INSERT INTO metric_meta (metric_key, class_name, group_name, labels, unit, name)"
                + " VALUES (?, 'recover_class', ?, 'app,svr_ip', 'percent', 'Recover metric')", metric, metric);
        Long metricMetaId = jdbcTemplate.queryForObject("SELECT id FROM metric_meta WHERE metric_key = ?",
                Long.class, metric);
        // Builds the alarm metric from the metric_meta row's id, so the rule below can refer to
        // the metric by key.
        metaService.createAlarmMetric(new OcpNewAlarmMetric(metricMetaId, OcpAppType.OCP, OcpAlarmScope.SERVICE));
        OcpAlarmRule rule = eventRule(unique("recover"), OcpAppType.OCP, OcpAlarmScope.SERVICE);
        // One level-3 detect rule whose expression is metric > 1; this is the metric the recovery
        // description reports.
        rule.setAlarmDetectRules(new ArrayList<>(List.of(OcpAlarmDetectRule.builder().level(3).durationSeconds(0)
                .alarmExpression(AlarmExpression.builder().metric(metric).symbol(">").threshold("1").build())
                .build())));
        ruleService.create(rule);

        String ip = uniqueIp();
        OcpAlarm active = alarmService.create(alarm(rule.getAlarmType(), "svr_ip", ip));
        // An alarm that is still active has no recovery description, so the call returns null.
        assertNull(alarmService.getAlarmRecoverDescription(active.getId()));
        // Raising the same type and svr_ip with INACTIVE status returns an alarm with resolvedAt
        // set, which the description is built from.
        OcpAlarm inactive = alarm(rule.getAlarmType(), "svr_ip", ip);
        inactive.setStatus(OcpAlarmStatus.INACTIVE);
        OcpAlarm recovered = alarmService.create(inactive);
        // The sample sits 60 s before resolvedAt; for example, a resolvedAt of 1000 gives ts 940.
        long sampledAt = recovered.getResolvedAt().toEpochSecond() - 60;
        String sample = "INSERT INTO monitor_metric_sample (metric, labels, ts, value) VALUES (?, ?, ?, ?)";
        jdbcTemplate.update(sample, metric, "{\"app\":\"OCP\",\"svr_ip\":\"" + ip + "\"}", sampledAt, 42.5);
        // A second host's sample at the same ts with 99.0; the assertion of 42.5 shows the value
        // is chosen by the alarm's svr_ip label.
        jdbcTemplate.update(sample, metric, "{\"app\":\"OCP\",\"svr_ip\":\"10.0.0.1\"}", sampledAt, 99.0);

        AlarmRecoverDescription description = alarmService.getAlarmRecoverDescription(recovered.getId());
        assertEquals(rule.getName(), description.getAlarmName());
        // One metric is listed because the rule has a single expression, and its display name
        // comes from metric_meta.
        assertEquals(1, description.getMetricList().size());
        assertEquals(metric, description.getMetricList().get(0).getMetric());
        assertEquals("Recover metric", description.getMetricList().get(0).getMetricName());
        assertEquals(42.5, description.getMetricList().get(0).getMetricValue());
    }

    @Test
    void analyzeAlarmStreamsTheAnalysersAnswer() {
        OcpAlarm alarm = alarmService.create(alarm(newEventRule(), "svr_ip", uniqueIp()));
        // collectList().block() waits for the stream to complete and gathers every server-sent
        // event.
        List<ServerSentEvent<String>> answer = alarmService.analyzeAlarm(alarm.getId(),
                new AlarmAnalyzeParam("why")).collectList().block();
        assertEquals(1, answer.size());
        // The analyser's answer mentions the alarm's type as "name of <type>".
        assertTrue(answer.get(0).data().contains("name of " + alarm.getAlarmType()));

        // The lambda does not subscribe to the returned stream, so the unknown id -1 must fail in
        // the call itself, with COMMON_NOT_FOUND.
        OcpException ex = assertThrows(OcpException.class,
                () -> alarmService.analyzeAlarm(-1L, new AlarmAnalyzeParam("why")));
        assertEquals(ErrorCodes.COMMON_NOT_FOUND, ex.getErrorCode());
    }
}
