package com.veldevel.ocp.alarm.core.notification;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.core.task.AlarmSendTask;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.ChannelsRateLimit;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpLevelChannels;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;
import com.veldevel.ocp.alarm.model.RateLimit;
import com.veldevel.ocp.alarm.model.ScriptChannel;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmGroupService;
import com.veldevel.ocp.alarm.service.OcpAlarmSubscriptionService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * A subscription's channel rate limit: sends are counted per recipient, channel and subscription,
 * and once the count reaches the limit in the period the next one is not sent.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmStatisticsServiceTest {

    @Autowired
    private ISendNotification notificationSender;
    @Autowired
    private AlarmStatisticsService alarmStatisticsService;
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;
    @Autowired
    private OcpAlarmGroupService ocpAlarmGroupService;
    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;

    @Test
    void sendBeyondRateLimitIsLimited() {
        Long channelId = scriptChannel();
        Long subscriptionId = subscriptionLimitedToOnePerHour(channelId);

        OcpAlarmSendResponse first = send(channelId, subscriptionId);
        assertTrue(first.isSuccessful(), first.getMessage());
        OcpAlarmSendResponse second = send(channelId, subscriptionId);
        assertFalse(second.isSuccessful());
        assertTrue(second.isLimited());
        // Another subscription of the same user and channel has no limit.
        OcpAlarmSendResponse other = send(channelId, subscriptionId + 1_000_000);
        assertTrue(other.isSuccessful(), other.getMessage());
        assertFalse(other.isLimited());
    }

    private OcpAlarmSendResponse send(Long channelId, Long subscriptionId) {
        OcpAlarmNotificationEntity notification = OcpAlarmNotificationEntity.builder()
                .id(ThreadLocalRandom.current().nextLong(1_000_000_000L, 2_000_000_000L))
                .channelId(channelId).recipientUid("admin").message("limit test").retryTimes(0)
                .labelsJson("{\"alarm_subscription_id\":\"" + subscriptionId + "\"}").alarmIdsJson("[]")
                .build();
        return new AlarmSendTask(notificationSender, notification, alarmStatisticsService).call();
    }

    private Long scriptChannel() {
        OcpChannel channel = new OcpChannel();
        channel.setName("limit_" + UUID.randomUUID().toString().substring(0, 8));
        channel.setNameI18n(new HashMap<>());
        channel.setChannelType(OcpChannelType.SCRIPT);
        channel.setIsEnabled(true);
        channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        channel.setAggregationEnabled(false);
        channel.setRecoverAggregationEnabled(false);
        Map<String, String> templates = new HashMap<>();
        List.of("zh_CN", "en_US", "zh_TW", "ja_JP")
                .forEach(t -> templates.put("message_template_" + t, "${alarm_type}"));
        channel.setMessageTemplateI18n(templates);
        channel.setChannelSettings(OcpChannelSettings.builder().scriptChannel(ScriptChannel.builder()
                .scriptContentEnabled(true).scriptContent("#!/bin/sh\necho sent\n").build()).build());
        return ocpAlarmChannelService.create(channel).getId();
    }

    private Long subscriptionLimitedToOnePerHour(Long channelId) {
        OcpAlarmGroup group = ocpAlarmGroupService.create(OcpAlarmGroup.builder()
                .name("limit_" + UUID.randomUUID().toString().substring(0, 8)).nameI18n(new HashMap<>()).build());
        return ocpAlarmSubscriptionService.create(OcpSubscription.builder()
                .enabled(true).appTypes(List.of(OcpAppType.OCP)).messageLanguage("en-US").receiveRecoverMessage(false)
                .condition(OcpSubscriptionCondition.builder()
                        .subscriptionType(OcpSubscriptionCondition.SubscriptionType.GROUP)
                        .alarmGroupIds(List.of(group.getId())).build())
                .levelChannelsSettings(List.of(OcpLevelChannels.builder().level(1).channelIds(List.of(channelId))
                        .build()))
                .channelsRateLimit(List.of(ChannelsRateLimit.builder().channelIds(List.of(channelId))
                        .rateLimit(RateLimit.builder().limitCount(1L).limitPeriod(RateLimit.LimitPeriodEnum.HOUR)
                                .build()).build()))
                .build()).getId();
    }
}
