package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Publishes samples of the server's own metrics into the sample store, where metric queries and
 * alarm detection read them.
 */
@Slf4j
@Service
public class OcpMetricPublishService {

    @Autowired
    private MetricSampleStore metricSampleStore;

    /**
     * Stores minute-level samples; lines without a metric name are skipped. Returns the number
     * stored.
     */
    public int publishMinute(List<MetricLine> lines) {
        List<MetricLine> valid = new ArrayList<>();
        for (MetricLine line : lines) {
            if (line.getMetric() == null || line.getMetric().getName() == null) {
                log.warn("skip metric line without metric name: {}", line);
                continue;
            }
            valid.add(line);
        }
        return metricSampleStore.insert(valid);
    }
}
