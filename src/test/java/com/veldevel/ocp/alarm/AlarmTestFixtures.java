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
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

/**
 * Builds what alarm tests start from (inventory clusters, rules, groups, channels, subscriptions,
 * alarms): the instance methods make it through the service's own beans, the static ones return the
 * model for the caller to make. Names are unique per call.
 */
public final class AlarmTestFixtures {

    private static final long STARTED_AT = System.currentTimeMillis();

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private final ApplicationContext ctx;

    public AlarmTestFixtures(ApplicationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The prefix with the start time of this run and a number of fixed width, so names differ between
     * runs too and none contains another.
     */
    public static String unique(String prefix) {
        return String.format("%s_%s_%04d", prefix, Long.toString(STARTED_AT, 36), SEQUENCE.incrementAndGet());
    }

    /**
     * An address no other test uses, so the alarm's target is new.
     */
    public static String uniqueIp() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        return String.format("10.%d.%d.%d", random.nextInt(100, 250), random.nextInt(256), random.nextInt(1, 255));
    }

    /**
     * A database cluster in the inventory, known to the target registry.
     */
    public ObClusterOverviewEntity cluster() {
        ObClusterOverviewEntity cluster = ctx.getBean(ObClusterOverviewRepository.class).save(ObClusterOverviewEntity
                .builder().name(unique("c")).obClusterId(System.nanoTime() % 1_000_000_000L).build());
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
        OcpAlarmRule rule = eventRule(unique("ob"), OcpAppType.OCEANBASE, OcpAlarmScope.CLUSTER);
        rule.setLevel(level);
        rule.setAlarmTargets(List.of(AlarmTarget.builder().appType(OcpAppType.OCEANBASE).scope(OcpAlarmScope.CLUSTER)
                .includeTargets(instances).build()));
        return ctx.getBean(OcpAlarmRuleService.class).create(rule).getAlarmType();
    }

    /**
     * An enabled event rule of the server itself, in a new group; returns the group.
     */
    public OcpAlarmGroup serviceRuleInNewGroup(String alarmType, int level) {
        OcpAlarmGroup group = new OcpAlarmGroup();
        group.setName(unique("g"));
        group.setNameI18n(new HashMap<>());
        group = ctx.getBean(OcpAlarmGroupService.class).create(group);
        OcpAlarmRule rule = eventRule(alarmType, OcpAppType.OCP, OcpAlarmScope.SERVICE);
        rule.setLevel(level);
        rule.setAlarmGroupNames(List.of(group.getName()));
        ctx.getBean(OcpAlarmRuleService.class).create(rule);
        return group;
    }

    /**
     * An enabled event rule (no metric) of level 3 that is not resolved automatically.
     */
    public static OcpAlarmRule eventRule(String alarmType, OcpAppType appType, OcpAlarmScope scope) {
        OcpAlarmRule rule = new OcpAlarmRule();
        rule.setAlarmType(alarmType);
        rule.setAppType(appType);
        rule.setScope(scope);
        rule.setName("name of " + alarmType);
        rule.setSummaryTemplate("summary ${svr_ip}");
        rule.setDescriptionTemplate("description of " + alarmType);
        rule.setLevel(3);
        rule.setEvaluationIntervalSeconds(60);
        rule.setIsEnabled(true);
        rule.setIsBuildIn(false);
        return rule;
    }

    /**
     * An alarm of the type; its labels come as key, value pairs.
     */
    public static OcpAlarm alarm(String alarmType, String... labels) {
        OcpLabels alarmLabels = new OcpLabels();
        for (int i = 0; i < labels.length; i += 2) {
            alarmLabels.put(labels[i], labels[i + 1]);
        }
        OcpAlarm alarm = new OcpAlarm();
        alarm.setAlarmType(alarmType);
        alarm.setLabels(alarmLabels);
        return alarm;
    }

    /**
     * Raises an alarm of the type on the cluster; extra labels come as key, value pairs.
     */
    public OcpAlarm raise(String alarmType, ObClusterOverviewEntity cluster, OffsetDateTime activeAt,
            String... labels) {
        OcpAlarm alarm = alarm(alarmType, labels);
        alarm.getLabels().put("ob_cluster_name", cluster.getName());
        alarm.getLabels().put("ob_cluster_id", cluster.getObClusterId().toString());
        alarm.setActiveAt(activeAt);
        return ctx.getBean(OcpAlarmServiceImpl.class).create(alarm);
    }

    /**
     * A disabled channel of the type with a message template in every locale.
     */
    public static OcpChannel channel(String name, OcpChannelType type, OcpChannelSettings settings) {
        Map<String, String> templates = new HashMap<>();
        for (String locale : List.of("zh_CN", "en_US", "zh_TW", "ja_JP")) {
            templates.put("message_template_" + locale, "${alarm_summary}");
        }
        OcpChannel channel = new OcpChannel();
        channel.setName(name);
        channel.setNameI18n(new HashMap<>());
        channel.setChannelType(type);
        channel.setRecipientAddrSource(OcpRecipientAddrSource.NONE);
        channel.setResponseValidation("ok");
        channel.setIsEnabled(false);
        channel.setMessageTemplateI18n(templates);
        channel.setChannelSettings(settings);
        return channel;
    }

    public static OcpChannel httpChannel(String name) {
        return channel(name, OcpChannelType.HTTP, OcpChannelSettings.builder().httpChannel(HTTPChannel.builder()
                .httpUrlTemplate("http://127.0.0.1:9/alarm").httpBodyTemplate("${alarm_summary}")
                .httpMethod("POST").build()).build());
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
