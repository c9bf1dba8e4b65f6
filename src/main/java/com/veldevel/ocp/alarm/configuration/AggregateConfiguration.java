package com.veldevel.ocp.alarm.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Defaults for aggregating alarms into notifications, used where a channel sets no aggregation rule
 * of its own.
 */
@Data
public class AggregateConfiguration {
    /**
     * Labels whose values form the group key; alarms with equal values go into one notification.
     */
    private List<String> groupByLabels = new ArrayList<>();
    /**
     * Seconds to wait after the first alarm of a group before its first notification.
     */
    private Integer aggregateWaitSeconds = 60;
    /**
     * Minimum seconds between two notifications of one group.
     */
    private Integer aggregateIntervalSeconds = 600;
}
