/*
 * Holds one batch-label expansion for a QueryMetricRequest: shared label matchers, plus one key
 * and the list of values that key is queried with.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 在检测时，IMetricsQuery.snapshots(List<QueryMetricRequest>)的QueryMetricRequest会根据OcpPrometheusLabel进行合并查询，
 * OcpPrometheusLabel必须标注<shard_name, eq, value>这种，否则合并的时候是合并不掉的。
 * 部分指标例如sql等，必须额外把resource_id作为条件加入，
 * 因此引入BatchQueryMetricLabels, 它类似于OcpPrometheusLabel，但是在构建查询的时候，
 * 对于一个QueryMetricRequest，它会在OcpPrometheusLabel的条件下，以batchQueryLabelKey为Key，batchQueryLabelValues中的每个值作为Value值。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchQueryMetricLabels {

    private List<OcpPrometheusLabel> prometheusLabels;

    private String batchQueryLabelKey;

    /**
     * Each value produces a separate query item in AlarmMetricsQuery; an empty list produces none.
     */
    private List<String> batchQueryLabelValues;

}
