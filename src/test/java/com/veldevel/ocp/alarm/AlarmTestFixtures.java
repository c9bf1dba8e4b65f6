package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetCluster;
import com.veldevel.ocp.alarm.model.ChannelsRateLimit;
import com.veldevel.ocp.alarm.model.HTTPChannel;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.alarm.model.RateLimit;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmGroupService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.alarm.service.OcpAlarmServiceImpl;
import com.veldevel.ocp.alarm.service.OcpAlarmSubscriptionService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

/**
 * Builds the configuration that alarm tests start from (inventory clusters, rules, groups, channels,
 * subscriptions) and raises alarms, all through the service's own beans. Names are unique per call.
 */
public final class AlarmTestFixtures {

    private final ApplicationContext ctx;

    public AlarmTestFixtures(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    public static String unique() {
        return Long.toString(System.nanoTime(), 36);
    }

    /**
     * A database cluster in the inventory, known to the target registry.
     */
    public ObClusterOverviewEntity cluster() {
        ObClusterOverviewEntity cluster = ctx.getBean(ObClusterOverviewRepository.class).save(ObClusterOverviewEntity
                .builder().name("c" + unique()).obClusterId(System.nanoTime() % 1_000_000_000L).build());
        ctx.getBean(AlarmTargetService.class).refresh();
        return cluster;
    }

    /**
     * An enabled event rule of the cluster scope on the given clusters; not resolved automatically.
     */
    public String clusterRule(int level, ObClusterOverviewEntity... clusters) {
        List<AlarmTargetInstance> instances = Arrays.stream(clusters).map(c -> AlarmTargetInstance.builder()
                .cluster(AlarmTargetCluster.builder().obClusterId(c.getObClusterId()).name(c.getName()).build())
                .build()).collect(Collectors.toList());
        OcpAlarmRule rule = rule("ob_" + unique(), OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER, level);
        rule.setAlarmTargets(List.of(AlarmTarget.builder().appType(OcpAppType.OCEANBASE).scope(OcpAlarmScope.CLUSTER)
                .includeTargets(instances).build()));
        return ctx.getBean(OcpAlarmRuleService.class).create(rule).getAlarmType();
    }

    /**
     * An enabled event rule of the server itself, in a new group; returns the group.
     */
    public OcpAlarmGroup serviceRuleInNewGroup(String alarmType, int level) {
        OcpAlarmGroup group = new OcpAlarmGroup();
        group.setName("g" + unique());
        group.setNameI18n(new HashMap<>());
        group = ctx.getBean(OcpAlarmGroupService.class).create(group);
        OcpAlarmRule rule = rule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE, level);
        rule.setAlarmGroupNames(List.of(group.getName()));
        ctx.getBean(OcpAlarmRuleService.class).create(rule);
        return group;
    }

    private static OcpAlarmRule rule(String alarmType, OcpAppType appType, OcpAlarmScope scope, int level) {
        OcpAlarmRule rule = new OcpAlarmRule();
        rule.setAlarmType(alarmType);
        rule.setAppType(appType);
        rule.setScope(scope);
        rule.setLevel(level);
        rule.setIsEnabled(true);
        rule.setEvaluationIntervalSeconds(60);
        rule.setName(alarmType);
        rule.setSummaryTemplate("summary of ${alarm_type}");
        rule.setDescriptionTemplate("description of ${alarm_type}");
        return rule;
    }

    /**
     * Raises an alarm of the type on the cluster; extra labels come as key, value pairs.
     */
    public OcpAlarm raise(String alarmType, ObClusterOverviewEntity cluster, OffsetDateTime activeAt,
            String... labels) {
        OcpLabels alarmLabels = new OcpLabels();
        alarmLabels.put("ob_cluster_name", cluster.getName());
        alarmLabels.put("ob_cluster_id", cluster.getObClusterId().toString());
        for (int i = 0; i < labels.length; i += 2) {
            alarmLabels.put(labels[i], labels[i + 1]);
        }
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType(alarmType);
        alarm.setLabels(alarmLabels);
        alarm.setActiveAt(activeAt);
        return ctx.getBean(OcpAlarmServiceImpl.class).create(alarm);
    }

    /**
     * An enabled HTTP channel without aggregation that posts the alarm summary to the URL.
     */
    public OcpChannel httpChannel(String url) {
        OcpChannel channel = new OcpChannel();
        channel.setName("ch" + unique());
        channel.setNameI18n(new HashMap<>());
        channel.setChannelType(OcpChannelType.HTTP);
        channel.setIsEnabled(true);
        channel.setAggregationEnabled(false);
        channel.setRecoverAggregationEnabled(false);
        channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        channel.setResponseValidation("ok");
        Map<String, String> templates = new HashMap<>();
        List.of("zh_CN", "zh_TW", "en_US", "ja_JP").forEach(l -> templates.put("message_template_" + l,
                "${alarm_summary}"));
        channel.setMessageTemplateI18n(templates);
        channel.setChannelSettings(OcpChannelSettings.builder().httpChannel(HTTPChannel.builder()
                .httpUrlTemplate(url).httpMethod("POST").httpBodyTemplate("${message}").build()).build());
        return ctx.getBean(OcpAlarmChannelService.class).create(channel);
    }

    /**
     * The signed-in user's subscription to the group: the level's alarms go to the channel, within
     * the rate limit when one is given.
     */
    public OcpSubscription subscription(Long groupId, int level, Long channelId, RateLimit rateLimit) {
        OcpSubscription subscription = new OcpSubscription();
        subscription.setEnabled(true);
        subscription.setAppTypes(List.of(OcpAppType.OCP));
        subscription.setMessageLanguage("en-US");
        subscription.setReceiveRecoverMessage(false);
        subscription.setCondition(OcpSubscriptionCondition.builder().alarmGroupIds(List.of(groupId)).build());
        subscription.setLevelChannelsSettings(List.of(OcpLevelChannels.builder().level(level)
                .channelIds(List.of(channelId)).build()));
        subscription.setChannelsRateLimit(rateLimit == null ? List.of() : List.of(ChannelsRateLimit.builder()
                .channelIds(List.of(channelId)).rateLimit(rateLimit).build()));
        return ctx.getBean(OcpAlarmSubscriptionService.class).create(subscription);
    }
}
