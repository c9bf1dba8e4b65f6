/*
 * Carries the outcome of a rate-limit check; when built through the Lombok builder, needStatics is
 * true unless set otherwise.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.RateLimit;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LimitCheckResult {
    private boolean isLimited;

    @Builder.Default
    private boolean needStatics = true;

    private String uid;
    private Long subscriptionId;

    private boolean isReceiveEnabled;
    private RateLimit setting;
}
