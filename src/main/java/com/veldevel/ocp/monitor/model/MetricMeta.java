package com.veldevel.ocp.monitor.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A monitor metric item. labels is the comma list of label names the metric carries; for a chart
 * it is overwritten with a label filter "k:v,k2=~regex".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricMeta {

    private Long id;

    private String key;

    private String name;

    private String description;

    private String unit;

    private boolean displayByDefault;

    /**
     * Collection interval in seconds.
     */
    private int interval;

    private String groupBy;

    private boolean alarmEnabled;

    private boolean isBuiltIn;

    private String minVersion;

    private String maxVersion;

    private Integer order;

    private String app;

    private String versionTarget;

    private String labels;
}
