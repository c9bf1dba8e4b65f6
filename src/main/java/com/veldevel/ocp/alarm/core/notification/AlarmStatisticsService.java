/*
 * Enforces per-recipient send limits for alarm notifications and keeps the send records they rely
 * on. checkLimitCondition looks up the rate limit configured for the notification's subscription
 * and channel, then compares the recipient's send count in the limit period against the allowed
 * count. doStatisticsForSendAlarm records each successful send so later checks count it.
 * doScheduleTask passes the channel ids used by any subscription's rate limits to the statistics
 * cleanup. The subscription id is read from the notification's labels JSON and is 0 when absent.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.converter.AlarmJsonConverter;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.ChannelsRateLimit;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpSubscription;
import com.veldevel.ocp.alarm.model.RateLimit;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmSendStatisticsService;
import com.veldevel.ocp.alarm.service.OcpAlarmSubscriptionService;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AlarmStatisticsService implements IStatistics {
    /**
     * Static, so all instances share one converter for parsing labels JSON.
     */
    private static AlarmJsonConverter alarmJsonConverter = new AlarmJsonConverter();

    @Autowired
    private OcpAlarmSendStatisticsService ocpAlarmSendStatisticsService;

    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;

    @Autowired
    private OcpAlarmSubscriptionService ocpAlarmSubscriptionService;

    @Override
    public LimitCheckResult checkLimitCondition(OcpAlarmNotificationEntity notificationDo) {
        Validate.notNull(notificationDo, "given notificationDo is null");
        Long channelId = notificationDo.getChannelId();
        Validate.notNull(channelId, "given channelId is null");
        Long subscriptionId = getSubscriptionId(notificationDo);
        // Only enabled subscriptions are searched. A notification without a subscription label
        // gets id 0, which matches only a subscription whose id is 0.
        List<OcpSubscription> subs = ocpAlarmSubscriptionService.listEnabledSubscription();
        RateLimit rateLimit = null;
        for (OcpSubscription sub : subs) {
            if (!subscriptionId.equals(sub.getId())) {
                continue;
            }
            for (ChannelsRateLimit channelsRateLimit : sub.getChannelsRateLimit()) {
                if (channelsRateLimit.getChannelIds().contains(channelId) && channelsRateLimit.getRateLimit() != null) {
                    rateLimit = channelsRateLimit.getRateLimit();
                    break;
                }
            }
            if (rateLimit != null) {
                break;
            }
        }
        if (rateLimit == null) {
            return LimitCheckResult.builder()
                    .isLimited(false)
                    .needStatics(false)
                    .build();
        }
        String uid = notificationDo.getRecipientUid();
        Validate.notEmpty(uid, "uid must not be empty!");
        long count = ocpAlarmSendStatisticsService.countSendToUidNumInLimitPeriod(uid, channelId,
                subscriptionId, rateLimit.getLimitPeriod());
        // Limited once the count reaches the limit. For example, with limitCount 5 and 5 sends
        // already in the period, the sixth is blocked.
        if (count >= rateLimit.getLimitCount()) {
            log.warn("uid:{}, channelId:{}, receive config:{}, in last {}, has received {} alarm, new alarm will not be sent! ",
                    uid, channelId, rateLimit, rateLimit.getLimitPeriod().toString(), count);
            return LimitCheckResult.builder()
                    .isLimited(true)
                    .uid(uid)
                    .subscriptionId(subscriptionId)
                    .setting(rateLimit)
                    .build();
        }
        return LimitCheckResult.builder().isLimited(false).build();
    }

    @Override
    public void doStatisticsForSendAlarm(OcpAlarmNotificationEntity notificationDo, OcpAlarmSendResponse alarmSendResponse) {
        String uid = notificationDo.getRecipientUid();
        Long channelId = notificationDo.getChannelId();
        Validate.notEmpty(uid, "uid must not be empty!");
        Validate.notNull(channelId, "channelId must not be empty!");
        if (!alarmSendResponse.isSuccessful()) {
            log.warn("send result is not successful: {}, so do not record statistics", alarmSendResponse.toString());
            return;
        }
        Long subscriptionId = getSubscriptionId(notificationDo);
        ocpAlarmSendStatisticsService.record(uid, channelId, subscriptionId, alarmSendResponse.getSendTime(), notificationDo.getId());
    }

    /**
     * Long.valueOf throws NumberFormatException for a label value that is not numeric, such as
     * "abc".
     */
    Long getSubscriptionId(OcpAlarmNotificationEntity notificationDo) {
        OcpLabels labels = alarmJsonConverter.toOcpLabels(notificationDo.getLabelsJson());
        String subscriptionIdStr = labels.get("alarm_subscription_id");
        return StringUtils.isEmpty(subscriptionIdStr) ? 0L : Long.valueOf(subscriptionIdStr);
    }

    @Override
    public void doScheduleTask() {
        List<OcpSubscription> subs = ocpAlarmSubscriptionService.listAll();
        Set<Long> rateLimitChannelIds = new HashSet<>();
        for (OcpSubscription sub : subs) {
            for (ChannelsRateLimit channelsRateLimit : sub.getChannelsRateLimit()) {
                rateLimitChannelIds.addAll(channelsRateLimit.getChannelIds());
            }
        }
        ocpAlarmSendStatisticsService.deleteNotCareOldRecordByChannelIds(new ArrayList<>(rateLimitChannelIds));
    }
}
