package com.veldevel.ocp.monitor.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Latest value of one series in a top-N query; metric is the key as it was queried.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TopMetricValue {

    private String metric;

    private Map<String, String> labels;

    private Long timestamp;

    private Double data;
}
