package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Several metric queries over one time range (start, end] in epoch seconds, with one step.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchMetricQueryParams {

    private List<BatchQueryItem> items;

    private long startTsInSecs;

    private long endTsInSecs;

    /**
     * Collection interval in seconds.
     */
    private long interval;

    private int minStep;

    /**
     * Answer only from cached metrics; every stored sample counts as cached here.
     */
    private boolean onlyCache;

    private QueryRouteType routeType;

    /**
     * One metric with its matchers and group-by labels.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BatchQueryItem {

        private String metric;

        private List<String> gbLabels;

        private List<OcpPrometheusLabel> prometheusLabels;
    }
}
