package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.monitor.constants.QueryRouteType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm metric: a monitor metric with a label selector (metricExpression, e.g.
 * cpu_usage{app="OB"}), the labels that identify the alarm target and how it is queried. Field
 * names equal those of OcpAlarmMetricMetaEntity, which it is copied to and from by property name;
 * the i18n maps and the localized name1, description1 and unit are filled separately.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmMetricMeta {

    private Long id;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    private String alarmMetric;

    private String metricExpression;

    private String aggregateRules;

    private Boolean isBuiltIn;

    private OcpAlarmMetricMetaType metaType;

    private Long metricInterval;

    private Long metricMetaId;

    private String metricClassName;

    private String metricGroupName;

    private String metricName;

    private Long windowSizeSeconds;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    /**
     * Comma-separated label names that identify the alarm target.
     */
    private String targetLabels;

    private String unitName;

    private Double valueTypical;

    private Double valueMaxLimit;

    private Double valueMinLimit;

    private QueryRouteType routeType;

    private Map<String, String> nameI18n;

    private Map<String, String> descriptionI18n;

    private Map<String, String> unitI18n;

    /**
     * Name, description and unit in the request locale.
     */
    private String name1;

    private String description1;

    private String unit;

    private List<OcpAlarmDetectRule> recommendDetectRuleList;

    /**
     * The metric name of the expression, the part before the first "{", e.g. "cpu_usage" for
     * cpu_usage{app="OB"}.
     */
    @JsonIgnore
    public String getMetric() {
        return metricExpression == null ? null : metricExpression.split("\\{")[0];
    }
}
