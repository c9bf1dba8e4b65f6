package com.veldevel.ocp.alarm.metadb.repo.model;

import com.veldevel.ocp.alarm.model.OcpSubscriptionCondition;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query criteria for listing alarm subscriptions; unset fields do not filter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryAlarmSubscriptionRequest {
    private String appType;
    private String scope;
    private String keyword;
    private OcpSubscriptionCondition.SubscriptionType subscriptionType;
}
