package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * At most limitCount notifications to one recipient within one limitPeriod.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RateLimit {

    private Long limitCount;
    private LimitPeriodEnum limitPeriod;

    /**
     * Length of the period that sends are counted over.
     */
    public enum LimitPeriodEnum {
        HOUR, DAY
    }
}
