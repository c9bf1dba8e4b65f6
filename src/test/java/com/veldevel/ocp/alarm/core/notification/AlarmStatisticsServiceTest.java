/*
 * Builds an alarm group holding a service rule, an HTTP channel, and a subscription limited to one
 * send per hour. It then drives AlarmStatisticsService through one recorded send and the scheduled
 * purge. The order matters: the limit check is clear before any send, and tripped once
 * doStatisticsForSendAlarm records one. doScheduleTask then removes the older record and keeps the
 * recent one. The subscription and channel are deleted in finally, whatever the outcome.
 */
package com.veldevel.ocp.alarm.core.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.AlarmTestFixtures;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSendStatisticsRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSubscriptionRepository;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.RateLimit;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmSendStatisticsService;

import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

/**
 * Rate limits of a subscription's channel, counted from the recorded sends.
 */
@SpringBootTest
@ActiveProfiles("test")
class AlarmStatisticsServiceTest {

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private AlarmStatisticsService statisticsService;

    @Autowired
    private OcpAlarmSendStatisticsService sendStatisticsService;

    @Autowired
    private OcpAlarmSendStatisticsRepository sendStatisticsRepository;

    @Test
    void sendsBeyondTheLimitAreLimitedAndOldSendsPurged() {
        AlarmTestFixtures fixtures = new AlarmTestFixtures(ctx);
        // Both the rule and the subscription use level 2, so the rule's alarms fall under the
        // subscription's level setting.
        Long groupId = fixtures.serviceRuleInNewGroup(AlarmTestFixtures.unique("limit"), 2).getId();
        OcpChannel channel = ctx.getBean(OcpAlarmChannelService.class)
                .create(AlarmTestFixtures.httpChannel(AlarmTestFixtures.unique("limit")));
        // A limitCount of 1 with period HOUR allows the first send; a second within the same hour
        // is limited.
        OcpSubscription subscription = fixtures.subscription(groupId, 2, channel.getId(),
                RateLimit.builder().limitCount(1L).limitPeriod(RateLimit.LimitPeriodEnum.HOUR).build());
        try {
            // The labels carry alarm_subscription_id, and the limit result's subscription id is
            // later compared against it.
            OcpAlarmNotificationEntity notification = OcpAlarmNotificationEntity.builder().channelId(channel.getId())
                    .recipientUid("admin").labelsJson("{\"alarm_subscription_id\":\"" + subscription.getId() + "\"}")
                    .build();
            // Nothing is recorded yet for this channel, so the single allowed send is still
            // available.
            assertFalse(statisticsService.checkLimitCondition(notification).isLimited());

            statisticsService.doStatisticsForSendAlarm(notification, OcpAlarmSendResponse.builder()
                    .isSuccessful(true).sendTime(OffsetDateTime.now()).build());
            // One successful send now fills the hourly count of 1.
            LimitCheckResult result = statisticsService.checkLimitCondition(notification);
            assertTrue(result.isLimited());
            assertEquals(subscription.getId(), result.getSubscriptionId());

            // A record dated two days back for the same user, channel and subscription; the purge
            // is expected to drop it.
            sendStatisticsService.record("admin", channel.getId(), subscription.getId(),
                    OffsetDateTime.now().minusDays(2), 0L);
            statisticsService.doScheduleTask();
            // Counts across the whole table filtered by this channel's id. Only the send from a
            // moment ago should remain, giving 1.
            assertEquals(1, sendStatisticsRepository.findAll().stream()
                    .filter(s -> channel.getId().equals(s.getChannelId())).count());
        } finally {
            // Cleanup runs even when an assertion fails. The group, rule and statistics rows are
            // left in place.
            ctx.getBean(OcpAlarmSubscriptionRepository.class).deleteById(subscription.getId());
            ctx.getBean(OcpAlarmChannelRepository.class).deleteById(channel.getId());
        }
    }
}
