package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.SeriesMetricValues;

import java.util.List;
import java.util.Map;

/**
 * Batch snapshots return results keyed by metric name. AlarmMetricsQuery rejects an empty request
 * list and throws UnsupportedOperationException for sections, series and ranges.
 * AlwaysReturnSingleMetricsQuery returns null from those three.
 */
public interface IMetricsQuery {

    /**
     * metric snapshot.
     *
     * @param metric to be queried
     * @return series of metric
     */
    List<SeriesMetricValues> snapshots(Metric metric);

    /**
     * 该方法会根据metric是否是相同的，将依赖于metric本身相同同时没有BatchQueryMetricLabels的合并成1个，剩下的都会逐一构建。
     * 当根据QueryMetricRequest执行查询之后，他将返回一个以metric为key的Map，其中每个元素都包含了这次查询所附带的PrometheusLabels。
     *
     * @param metrics 将要被合并查询的QueryMetricRequest列表
     * @return metric查询的结果
     */
    Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics);

    /**
     * 如果onlyCache=true，指标不在metric缓存中时会立刻返回空，否则他会去尝试查询。
     *
     * @param metrics   将要被合并的查询
     * @param onlyCache 是否只查缓存
     * @return 最终的查询结果
     */
    Map<String, List<SeriesMetricValues>> snapshots(List<QueryMetricRequest> metrics, boolean onlyCache);

    /**
     * Get samples of metrics in range (timestamp - window, timestamp].
     *
     * @param metric    to be queried
     * @param timestamp timestamp
     * @return series of metric
     */
    List<SeriesMetricValues> sections(Metric metric, Long timestamp);

    /**
     * Get metric data in time range
     *
     * @param metric important data for query
     * @param start  start timestamp
     * @param end    end timestamp
     * @return series of metric
     */
    List<SeriesMetricValues> series(Metric metric, Long start, Long end);

    /**
     * Get metric data with relatively fixed step
     *
     * @param metric important data for query
     * @param start  start timestamp
     * @param end    end timestamp
     * @param step   time gap
     * @return series of metric
     */
    List<SeriesMetricValues> ranges(Metric metric, Long start, Long end, Long step);
}
