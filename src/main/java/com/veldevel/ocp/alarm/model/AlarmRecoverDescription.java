package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Why a resolved alarm counts as recovered: the current values of the metrics of its rule.
 */
@Data
@NoArgsConstructor
public class AlarmRecoverDescription {

    private String alarmName;
    private List<AlarmRecoverMetric> metricList;

    /**
     * Current value of one metric.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmRecoverMetric {

        private String metric;
        private String metricName;
        private Double metricValue;

        /**
         * The value with its unit, as shown to the user.
         */
        private String displayValue;
    }
}
