/*
 * Records each alarm notification sent to a user through a channel and answers rate-limit
 * questions over a look-back period ending now. The period is one hour or one day, and
 * calculateMinusMinutes supplies it. The count and both delete methods use cutoffs built the same
 * way from the current time.
 */
package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSendStatisticsEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmSendStatisticsRepository;
import com.veldevel.ocp.alarm.model.RateLimit;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class OcpAlarmSendStatisticsService {

    @Autowired
    private OcpAlarmSendStatisticsRepository ocpAlarmSendStatisticsRepository;

    public void record(String uid, Long channelId, Long subscriptionId, OffsetDateTime sentAt, Long notificationId) {
        OcpAlarmSendStatisticsEntity oneRecord =
            OcpAlarmSendStatisticsEntity.builder()
                .uid(uid)
                .channelId(channelId)
                .subscriptionId(subscriptionId)
                .sentAt(sentAt)
                .notificationId(notificationId)
                .build();
        OcpAlarmSendStatisticsEntity saved = ocpAlarmSendStatisticsRepository.save(oneRecord);
        // A null result from save is only logged; the caller gets no error.
        if (saved == null) {
            log.error("The record of send log is failed,{}", oneRecord);
        }
    }

    /**
     * HOUR maps to 60 minutes; any other period maps to 1440 minutes, one day.
     */
    private long calculateMinusMinutes(RateLimit.LimitPeriodEnum limitPeriodEnum) {
        long minusMinutes = 0L;
        if (limitPeriodEnum.equals(RateLimit.LimitPeriodEnum.HOUR)) {
            minusMinutes = 60;
        } else {
            minusMinutes = 60 * 24;
        }

        return minusMinutes;
    }

    public long deleteNotCareOldRecord(String uid, Long channelId, RateLimit.LimitPeriodEnum limitPeriodEnum) {
        return ocpAlarmSendStatisticsRepository
            .deleteUserStats(uid, channelId,
                OffsetDateTime.now().minusMinutes(calculateMinusMinutes(limitPeriodEnum)));
    }

    /**
     * A null or empty channel list returns 0 without a repository call. Otherwise the one-day
     * cutoff is used for every channel in the list.
     */
    public long deleteNotCareOldRecordByChannelIds(List<Long> channelIds) {
        if (CollectionUtils.isEmpty(channelIds)) {
            return 0L;
        }
        return ocpAlarmSendStatisticsRepository
            .deleteByChannelIds(channelIds,
                OffsetDateTime.now().minusMinutes(calculateMinusMinutes(RateLimit.LimitPeriodEnum.DAY)));
    }

    /**
     * Counts sends for this user, channel and subscription since now minus the period, for example
     * the last 60 minutes for HOUR.
     */
    public long countSendToUidNumInLimitPeriod(String uid, Long channelId, Long subscriptionId,
                                               RateLimit.LimitPeriodEnum limitPeriodEnum) {
        return ocpAlarmSendStatisticsRepository.countForUser(uid, channelId, subscriptionId,
            OffsetDateTime.now().minusMinutes(calculateMinusMinutes(limitPeriodEnum)));
    }

}
