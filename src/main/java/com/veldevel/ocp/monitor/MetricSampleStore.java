/*
 * Stores metric samples as rows and reads them back for the query services. insert writes one row
 * per MetricLine in a single JDBC batch. query returns a metric's samples in a time range, oldest
 * first. toJson and parseLabels turn labels into JSON text and back, sharing one static
 * ObjectMapper. Because keys are written in sorted order, the same label set always gives the same
 * text, so that text can identify a series.
 */
package com.veldevel.ocp.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The metric samples, one row each in table monitor_metric_sample: metric key, labels as JSON with
 * sorted keys, epoch seconds and value.
 */
@Component
public class MetricSampleStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Labels are parsed into a TreeMap, so the keys of a parsed map stay in sorted order.
     */
    private static final TypeReference<TreeMap<String, String>> LABELS_TYPE = new TypeReference<>() {};

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * One stored sample; labels is the stored JSON text, the same for every sample of a series.
     */
    @Data
    @AllArgsConstructor
    public static class Sample {
        private String labels;
        private long timestamp;
        private Double value;
    }

    public int insert(List<MetricLine> lines) {
        // An empty list returns 0 before the database is touched.
        if (lines.isEmpty()) {
            return 0;
        }
        List<Object[]> args = new ArrayList<>(lines.size());
        for (MetricLine line : lines) {
            // A NaN value is stored as SQL NULL, and query turns NULL back into a null value.
            args.add(new Object[] {line.getMetric().getName(), toJson(line.getMetric().getLabels()),
                    line.getTimestamp(), Double.isNaN(line.getValue()) ? null : line.getValue()});
        }
        int[] counts = jdbcTemplate.batchUpdate(
                "INSERT INTO monitor_metric_sample (metric, labels, ts, value) VALUES (?, ?, ?, ?)", args);
        // This is the number of batch entries, one per line, not a sum of the update counts in the
        // array.
        return counts.length;
    }

    /**
     * Samples of a metric with start < timestamp <= end, oldest first.
     */
    public List<Sample> query(String metric, long startExclusive, long endInclusive) {
        // Ordering by ts and then id gives oldest first with a fixed order for equal timestamps.
        // MetricQueryService depends on this to keep each series' last sample per step.
        return jdbcTemplate.query(
                "SELECT labels, ts, value FROM monitor_metric_sample WHERE metric = ? AND ts > ? AND ts <= ?"
                        + " ORDER BY ts, id",
                (rs, rowNum) -> {
                    double value = rs.getDouble("value");
                    // getDouble returns 0 for a NULL column, so wasNull is what tells a stored
                    // null apart from a real 0.
                    boolean valueNull = rs.wasNull();
                    return new Sample(rs.getString("labels"), rs.getLong("ts"), valueNull ? null : value);
                },
                metric, startExclusive, endInclusive);
    }

    public static String toJson(Map<String, String> labels) {
        try {
            // Copying into a TreeMap sorts the keys, so equal label maps give identical text. Null
            // labels are written as an empty JSON object.
            return MAPPER.writeValueAsString(labels == null ? new TreeMap<>() : new TreeMap<>(labels));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("labels can not be written as JSON: " + labels, e);
        }
    }

    public static Map<String, String> parseLabels(String json) {
        try {
            return MAPPER.readValue(json, LABELS_TYPE);
        } catch (JsonProcessingException e) {
            // Stored text that is not valid JSON surfaces as an IllegalArgumentException that
            // names the text.
            throw new IllegalArgumentException("stored labels are not JSON: " + json, e);
        }
    }
}
