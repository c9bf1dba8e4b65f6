package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a channel aggregates messages: how long it waits for more alarms before the first message,
 * and how often it sends after that.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAggregationRule {

    private Integer aggregateWaitSeconds;
    private Integer aggregateIntervalSeconds;
}
