package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One sample to publish: series, value and epoch seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricLine {

    private Metric metric;

    private double value;

    private long timestamp;
}
