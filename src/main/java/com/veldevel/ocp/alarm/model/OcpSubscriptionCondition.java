package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a subscription receives: the alarm types of its alarm groups or of its alarm templates (or
 * all of them), for the given alarm targets. Stored as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpSubscriptionCondition {

    private SubscriptionType subscriptionType;

    private boolean subscribeAll;

    private List<Long> alarmGroupIds;

    private List<Long> alarmTemplateIds;

    private List<AlarmTarget> alarmTargets;

    /**
     * Whether a subscription is made by alarm groups or by alarm templates.
     */
    public enum SubscriptionType {
        GROUP,
        TEMPLATE
    }
}
