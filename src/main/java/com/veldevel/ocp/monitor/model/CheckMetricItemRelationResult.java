package com.veldevel.ocp.monitor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which alarm rules use a metric item.
 */
public class CheckMetricItemRelationResult {

    /**
     * An alarm rule that uses the metric item.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RelatedAlarm {

        private Long id;

        private String alarmType;
    }
}
