package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.constants.QueryRouteType;
import com.veldevel.ocp.monitor.constants.VectorSelectorType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * A query of several metrics over one time range, with label matchers and group-by labels.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricQueryParams {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long interval;

    private Long minStep;

    private Integer limit;

    private Integer maxPoints;

    private boolean queryAsync;

    private QueryRouteType routeType;

    private List<String> metrics;

    private List<String> groupBy;

    private List<OcpPrometheusLabel> labels;

    /**
     * Fills metrics, group-by labels and label matchers from their text forms and returns this.
     * A matcher is "k=~regex", "k!~regex", "k!=v", or "k:v" / "k=v" for equality; the first
     * operator found in that order wins, and equality splits at whichever of ':' and '=' comes
     * first after a non-empty key, so values may hold ':' (as in URLs).
     */
    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams params) {
        this.metrics = splitList(params.getMetricsStr());
        this.groupBy = splitList(params.getGroupByLabelsStr());
        List<OcpPrometheusLabel> matchers = new ArrayList<>();
        for (String item : splitList(params.getLabelsStr())) {
            OcpPrometheusLabel matcher = parseMatcher(item, "=~", VectorSelectorType.MATCH_RE);
            if (matcher == null) {
                matcher = parseMatcher(item, "!~", VectorSelectorType.MATCH_NRE);
            }
            if (matcher == null) {
                matcher = parseMatcher(item, "!=", VectorSelectorType.MATCH_NE);
            }
            if (matcher == null) {
                int colon = item.indexOf(':');
                int equals = item.indexOf('=');
                String equalityOperator = equals >= 0 && (colon <= 0 || equals < colon) ? "=" : ":";
                matcher = parseMatcher(item, equalityOperator, VectorSelectorType.MATCH_EQ);
            }
            if (matcher != null) {
                matchers.add(matcher);
            }
        }
        this.labels = matchers;
        return this;
    }

    private static OcpPrometheusLabel parseMatcher(String item, String operator, VectorSelectorType type) {
        int index = item.indexOf(operator);
        if (index <= 0) {
            return null;
        }
        return OcpPrometheusLabel.builder()
                .labelKey(item.substring(0, index).trim())
                .labelMatch(type)
                .labelValue(StringUtils.strip(item.substring(index + operator.length()).trim(), "\""))
                .build();
    }

    private static List<String> splitList(String text) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(text)) {
            return result;
        }
        for (String item : text.split(",")) {
            if (StringUtils.isNotBlank(item)) {
                result.add(item.trim());
            }
        }
        return result;
    }
}
