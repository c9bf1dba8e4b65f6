package com.veldevel.ocp.alarm.core.detect.expression;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Result of one comparison evaluated against one series: whether it matched, the value to report,
 * the last matched point and the series labels.
 */
@Data
@NoArgsConstructor
public class ExpressionEvaluateResult {

    private String metric;

    /**
     * The threshold compared against.
     */
    private Double matchValue;

    /**
     * The reported value: the last matched point, or the last valid point when none matched.
     */
    private Double value;

    /**
     * Number of non-null, non-NaN points evaluated.
     */
    private int valueCount;

    private boolean match;

    private Map<String, String> labels;

    private Long matchedTimestamp;

    private Double matchedValue;

    public ExpressionEvaluateResult(String metric, Double matchValue) {
        this.metric = metric;
        this.matchValue = matchValue;
    }

    public void setMatchedValue(Long timestamp, Double value) {
        this.matchedTimestamp = timestamp;
        this.matchedValue = value;
    }
}
