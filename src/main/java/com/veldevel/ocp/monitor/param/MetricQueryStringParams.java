package com.veldevel.ocp.monitor.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metric query parts as text: metric keys and group-by labels as comma lists, and the label filter
 * "k:v,k2!=v2,k3=~regex,k4!~regex".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryStringParams {

    private String metricsStr;

    private String groupByLabelsStr;

    private String labelsStr;
}
