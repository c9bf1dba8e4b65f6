/*
 * Integration tests of alarm templates against the metadb. One test runs a template through
 * creation, duplicate-name refusal, update, targeting, enabling, disabling and deletion. It checks
 * along the way which detect rule and template id listForDetect returns for the alarm type. The
 * other checks that disabling a template stops distribution to the channel of a template-type
 * subscription. Both build their alarm type and metric with helpers from the rule and meta service
 * tests.
 */
package com.veldevel.ocp.alarm.service;

import static com.veldevel.ocp.alarm.AlarmTestFixtures.httpChannel;
import static com.veldevel.ocp.alarm.AlarmTestFixtures.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.alarm.core.distribute.MessageDistributorFactory;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAlarmTemplate;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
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
    @Autowired
    private OcpAlarmChannelService channelService;
    @Autowired
    private OcpAlarmSubscriptionService subscriptionService;
    @Autowired
    private MessageDistributorFactory distributorFactory;

    /**
     * Wraps the detect rules of a metric rule on the threshold into one SERVICE-scope rule under
     * the "Service" key, with a 60 s evaluation interval, a 600 s resolve timeout and
     * auto-resolve. For a key K and threshold "95" the stored expression reads "K > 95".
     */
    private static OcpAlarmTemplate template(String name, String alarmType, String metric, String threshold) {
        OcpAlarmRule rule = OcpAlarmRuleServiceTest.metricRule(alarmType, metric, threshold);
        ScopeAlarmRule scopeRule = ScopeAlarmRule.builder().alarmType(alarmType).scope(OcpAlarmScope.SERVICE)
                .alarmDetectRules(rule.getAlarmDetectRules()).evaluationIntervalSeconds(60)
                .resolveTimeoutSeconds(600).autoResolved(true).build();
        return OcpAlarmTemplate.builder().name(name).description("d").appType(OcpAppType.OCP).enabled(true)
                .socpeAlarmRules(Map.of("Service", List.of(scopeRule))).build();
    }

    /**
     * A metric of the key and an alarm rule on it; returns the rule's alarm type.
     */
    private String metricAlarmType(String key) {
        // Creates the metric for the key first, then a rule on it with threshold 80 under the type
        // test_tpl_<key>.
        OcpAlarmMetaServiceTest.createAlarmMetric(jdbcTemplate, metaService, key);
        String alarmType = "test_tpl_" + key;
        ruleService.create(OcpAlarmRuleServiceTest.metricRule(alarmType, key, "80"));
        return alarmType;
    }

    @Test
    void createUpdateEnableAndDeleteTemplate() {
        String key = unique("m");
        String alarmType = metricAlarmType(key);
        String name = "template " + key;

        OcpAlarmTemplate created = templateService.createAlarmTemplate(template(name, alarmType, key, "95"));
        assertEquals(name, created.getName());
        // The template's expression is rendered from the metric key, the symbol and the threshold.
        assertEquals(key + " > 95",
                created.getSocpeAlarmRules().get("Service").get(0).getAlarmDetectRules().get(0).getExpression());
        // A second template with the same name is refused even though its threshold differs.
        BadRequestException sameName = assertThrows(BadRequestException.class,
                () -> templateService.createAlarmTemplate(template(name, alarmType, key, "90")));
        assertEquals(ErrorCodes.ALARM_TEMPLATE_SAME_NAME_EXISTS, sameName.getErrorCode());

        // The update is matched by id and changes both the name and the threshold, now 97.
        OcpAlarmTemplate changed = template(name + " v2", alarmType, key, "97");
        changed.setId(created.getId());
        templateService.updateAlarmTemplate(changed);
        // With a SERVICE target and the template enabled, listForDetect returns the rule for the
        // type carrying the template id and the template's threshold 97 instead of the rule's own
        // 80.
        templateService.setAlarmTemplateTargets(created.getId(),
                List.of(AlarmTargetHelper.buildAlarmTarget(OcpAppType.OCP, OcpAlarmScope.SERVICE)));
        templateService.setAlarmTemplateStatus(created.getId(), true);
        OcpAlarmRule detected = ruleService.listForDetect(Locale.US, r -> alarmType.equals(r.getAlarmType())).get(0);
        assertEquals(created.getId(), detected.getAlarmTemplateId());
        assertEquals(key + " > 97", detected.getAlarmDetectRules().get(0).getExpression());

        templateService.setAlarmTemplateStatus(created.getId(), false);
        // Disabling only clears the enabled flag; the template can still be read until it is
        // deleted.
        assertFalse(templateService.getAlarmTemplate(created.getId()).getEnabled());
        templateService.deleteAlarmTemplate(created.getId());
        // After deletion, get fails with ALARM_TEMPLATE_NOT_EXISTS, and the rule for detection
        // carries template id 0 rather than the deleted id.
        BadRequestException gone = assertThrows(BadRequestException.class,
                () -> templateService.getAlarmTemplate(created.getId()));
        assertEquals(ErrorCodes.ALARM_TEMPLATE_NOT_EXISTS, gone.getErrorCode());
        assertEquals(0L, ruleService.listForDetect(Locale.US, r -> alarmType.equals(r.getAlarmType())).get(0)
                .getAlarmTemplateId());
    }

    @Test
    void disabledTemplateNoLongerReachesItsSubscribers() {
        String key = unique("m");
        String alarmType = metricAlarmType(key);
        Long templateId = templateService.createAlarmTemplate(template("template " + key, alarmType, key, "95"))
                .getId();
        // The channel is enabled explicitly, so it takes part in distribution.
        OcpChannel channel = httpChannel(unique("tpl_channel"));
        channel.setIsEnabled(true);
        Long channelId = channelService.create(channel).getId();
        // An enabled TEMPLATE-type subscription to this template that sends level-3 alarms, but no
        // recovery messages, to the channel.
        OcpSubscription subscription = subscriptionService.create(OcpSubscription.builder().enabled(true)
                .appTypes(List.of(OcpAppType.OCP)).receiveRecoverMessage(false).messageLanguage("en_US")
                .condition(OcpSubscriptionCondition.builder()
                        .subscriptionType(OcpSubscriptionCondition.SubscriptionType.TEMPLATE)
                        .alarmTemplateIds(List.of(templateId)).build())
                .levelChannelsSettings(List.of(OcpLevelChannels.builder().level(3).channelIds(List.of(channelId))
                        .build())).build());
        // A level-3 alarm notification whose alarm_template_id label names the template, which is
        // how it reaches the template subscription.
        OcpNotification notification = new OcpNotification();
        notification.setAlarmType(alarmType);
        notification.setLevel(3);
        notification.setMessageType(OcpAlarmMessageType.ALARM);
        notification.setAlarmIds(List.of(1L));
        notification.setLabels(new OcpLabels());
        notification.getLabels().put("alarm_template_id", templateId.toString());

        try {
            // The distributors are created afresh for each check, so the second set is built after
            // the template is disabled. While it is enabled, the channel's distributor produces
            // one message.
            assertEquals(1, distributorFactory.createAllDistributors().getChannelId2AlarmDistributorMap()
                    .get(channelId).distribute(notification).size());
            // With the template disabled but not deleted, the same notification produces no
            // message for the channel.
            templateService.setAlarmTemplateStatus(templateId, false);
            assertEquals(0, distributorFactory.createAllDistributors().getChannelId2AlarmDistributorMap()
                    .get(channelId).distribute(notification).size());
        } finally {
            // Deleting the subscription in finally runs even when an assertion fails.
            subscriptionService.delete(subscription.getId());
        }
    }
}
