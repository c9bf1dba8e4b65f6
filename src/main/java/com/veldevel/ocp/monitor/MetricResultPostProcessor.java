package com.veldevel.ocp.monitor;

import java.util.List;
import java.util.Map;

/**
 * Reshapes the rows of a chart query result for the metrics it supports.
 */
public interface MetricResultPostProcessor {

    boolean supportsMetric(String metrics);

    List<Map<Object, Object>> postProcess(List<Map<Object, Object>> resultMaps);
}
