package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metric series identity: the metric key and its labels. The labels are a copy owned by this
 * object and may be changed in place.
 */
@Data
@NoArgsConstructor
public class Metric {

    private String name;

    private MetricLabels labels = new MetricLabels();

    /**
     * Whether the labels still need translating to collector labels; kept as given.
     */
    private boolean translateLabels;

    public Metric(String name, Map<String, String> labels) {
        this(name, labels, false);
    }

    public Metric(String name, Map<String, String> labels, boolean translateLabels) {
        this.name = name;
        this.labels = labels == null ? new MetricLabels() : new MetricLabels(labels);
        this.translateLabels = translateLabels;
    }
}
