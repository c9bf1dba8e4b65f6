package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.ScopeAlarmRule;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Alarm templates: their own detect rules for existing alarm types, which detection uses once the template is
 * enabled and has targets.
 */
@SpringBootTest
@ActiveProfiles("test")
class OcpAlarmTemplateServiceTest {

    @Autowired
    private OcpAlarmTemplateService templateService;
    @Autowired
    private OcpAlarmRuleService ruleService;
    @Autowired
    private OcpAlarmMetaService metaService;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static OcpAlarmTemplate template(String name, String alarmType, String metric, String threshold) {
        OcpAlarmRule rule = OcpAlarmRuleServiceTest.metricRule(alarmType, metric, threshold);
        ScopeAlarmRule scopeRule = ScopeAlarmRule.builder().alarmType(alarmType).scope(OcpAlarmScope.SERVICE)
                .alarmDetectRules(rule.getAlarmDetectRules()).evaluationIntervalSeconds(60)
                .resolveTimeoutSeconds(600).autoResolved(true).build();
        return OcpAlarmTemplate.builder().name(name).description("d").appType(OcpAppType.OCP).enabled(true)
                .socpeAlarmRules(Map.of("Service", List.of(scopeRule))).build();
    }

    @Test
    void createUpdateEnableAndDeleteTemplate() {
        String key = unique("m");
        OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        String alarmType = "test_tpl_" + key;
        ruleService.create(OcpAlarmRuleServiceTest.metricRule(alarmType, key, "80"));
        String name = "template " + key;

        OcpAlarmTemplate created = templateService.createAlarmTemplate(template(name, alarmType, key, "95"));
        assertEquals(name, created.getName());
        assertEquals(key + " > 95",
                created.getSocpeAlarmRules().get("Service").get(0).getAlarmDetectRules().get(0).getExpression());
        BadRequestException sameName = assertThrows(BadRequestException.class,
                () -> templateService.createAlarmTemplate(template(name, alarmType, key, "90")));
        assertEquals(ErrorCodes.ALARM_TEMPLATE_SAME_NAME_EXISTS, sameName.getErrorCode());

        OcpAlarmTemplate changed = template(name + " v2", alarmType, key, "97");
        changed.setId(created.getId());
        templateService.updateAlarmTemplate(changed);
        templateService.setAlarmTemplateTargets(created.getId(),
                List.of(AlarmTargetHelper.buildAlarmTarget(OcpAppType.OCP, OcpAlarmScope.SERVICE)));
        templateService.setAlarmTemplateStatus(created.getId(), true);
        OcpAlarmRule detected = ruleService.listForDetect(Locale.US, r -> alarmType.equals(r.getAlarmType())).get(0);
        assertEquals(created.getId(), detected.getAlarmTemplateId());
        assertEquals(key + " > 97", detected.getAlarmDetectRules().get(0).getExpression());

        templateService.setAlarmTemplateStatus(created.getId(), false);
        assertFalse(templateService.getAlarmTemplate(created.getId()).getEnabled());
        templateService.deleteAlarmTemplate(created.getId());
        BadRequestException gone = assertThrows(BadRequestException.class,
                () -> templateService.getAlarmTemplate(created.getId()));
        assertEquals(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS, gone.getErrorCode());
        assertEquals(0L, ruleService.listForDetect(Locale.US, r -> alarmType.equals(r.getAlarmType())).get(0)
                .getAlarmTemplateId());
    }
}
