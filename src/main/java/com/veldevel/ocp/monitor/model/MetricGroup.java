package com.veldevel.ocp.monitor.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metric items charted together, e.g. the metrics of one alarm.
 */
@Data
@NoArgsConstructor
public class MetricGroup {

    private String key;

    private String name;

    private String description;

    private boolean withLabel;

    private List<MetricMeta> metrics;
}
