package com.veldevel.ocp.monitor.model.metric;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels of a metric series, name to value.
 */
public class MetricLabels extends HashMap<String, String> {

    public MetricLabels() {
        super();
    }

    public MetricLabels(Map<String, String> labels) {
        super(labels);
    }

    public void addLabel(String key, String value) {
        put(key, value);
    }
}
