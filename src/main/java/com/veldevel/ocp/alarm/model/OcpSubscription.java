package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A user's alarm subscription: which alarms (condition), through which channels per level, with
 * which rate limits. Field names equal those of OcpAlarmSubscriptionEntity where both have one,
 * as it is copied to and from the entity by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OcpSubscription extends OcpBasicTimeInfo {

    private Long id;

    /**
     * The subscribing user.
     */
    private String uid;

    private Boolean enabled;

    private List<OcpAppType> appTypes;

    private OcpSubscriptionCondition condition;

    private List<OcpLevelChannels> levelChannelsSettings;

    private List<ChannelsRateLimit> channelsRateLimit;

    /**
     * True when at least one channel rate limit is set; derived, not stored.
     */
    private Boolean isLimitEnabled;

    /**
     * Language of the messages, e.g. "zh-CN".
     */
    private String messageLanguage;

    private Boolean receiveRecoverMessage;
}
