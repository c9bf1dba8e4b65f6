package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A range query of one metric: matchers, group-by labels, time range (start, end], collection
 * interval and minimum step in seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParam {

    private String metric;

    private List<OcpPrometheusLabel> prometheusLabels;

    private List<String> groupBy;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long interval;

    private Long minStep;
}
