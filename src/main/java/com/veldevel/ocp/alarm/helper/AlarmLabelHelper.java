package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.core.detect.metrics.MetricExpressionParser;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Label rules of alarms: picking labels, the labels that name the target of an alarm metric, and
 * the label filter of an alarm's metric chart.
 */
public final class AlarmLabelHelper {

    private static final List<String> CLUSTER_LABELS_OB = Arrays.asList("ob_cluster_name", "ob_cluster_id");
    private static final List<String> TENANT_LABELS_OB = Arrays.asList("tenant_name", "ob_tenant_id");
    private static final List<String> CLUSTER_LABELS_OBPROXY = Arrays.asList("obproxy_cluster", "obproxy_cluster_id");
    private static final List<String> CLUSTER_LABELS_LOG_SERVICE =
            Arrays.asList("logservice_cluster", "logservice_cluster_id");
    private static final List<String> CLUSTER_LABELS_BINLOG = Arrays.asList("binlog_cluster", "binlog_cluster_id");
    private static final List<String> HOST_LABELS = Collections.singletonList("svr_ip");
    private static final List<String> SERVER_LABELS = Arrays.asList("svr_ip", "svr_port");

    private AlarmLabelHelper() {}

    /**
     * The first non-empty value of the keys, or null.
     */
    public static String getAnyLabel(Map<String, String> labels, String... keys) {
        if (labels == null) {
            return null;
        }
        for (String key : keys) {
            String value = labels.get(key);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The default target labels of a rule on a metric with the given labels, comma-separated.
     */
    public static String buildAlarmRuleTarget(OcpAppType appType, OcpAlarmScope scope, Set<String> metricLabels) {
        return String.join(",", defaultTargetLabels(appType, scope, metricLabels));
    }

    /**
     * The default target labels of an alarm metric derived from a monitor metric with the given
     * labels, comma-separated.
     */
    public static String buildAlarmMetricTarget(OcpAppType appType, OcpAlarmScope scope, Set<String> metricLabels) {
        return String.join(",", defaultTargetLabels(appType, scope, metricLabels));
    }

    /**
     * The target labels of the app type and scope that the metric carries, e.g. ob_cluster_name,
     * ob_cluster_id, tenant_name, ob_tenant_id for database tenants. When the metric carries none
     * of them, all its labels name the target.
     */
    private static List<String> defaultTargetLabels(OcpAppType appType, OcpAlarmScope scope,
            Set<String> metricLabels) {
        Set<String> available = metricLabels == null ? Collections.emptySet()
                : metricLabels.stream().filter(StringUtils::isNotBlank).map(String::trim)
                        .collect(Collectors.toSet());
        List<String> wanted = wantedTargetLabels(appType, scope);
        List<String> labels = available.isEmpty() ? new ArrayList<>(wanted)
                : wanted.stream().filter(available::contains).collect(Collectors.toList());
        if (labels.isEmpty()) {
            labels = new ArrayList<>(new TreeSet<>(available));
        }
        return labels;
    }

    private static List<String> wantedTargetLabels(OcpAppType appType, OcpAlarmScope scope) {
        List<String> labels = new ArrayList<>();
        if (appType == null || scope == null) {
            return labels;
        }
        switch (appType) {
            case OCEANBASE:
                if (scope == OcpAlarmScope.ARBITRATION) {
                    labels.addAll(SERVER_LABELS);
                    break;
                }
                labels.addAll(CLUSTER_LABELS_OB);
                if (scope == OcpAlarmScope.TENANT) {
                    labels.addAll(TENANT_LABELS_OB);
                } else if (scope == OcpAlarmScope.HOST) {
                    labels.addAll(HOST_LABELS);
                }
                break;
            case OBPROXY:
                labels.addAll(CLUSTER_LABELS_OBPROXY);
                if (scope == OcpAlarmScope.HOST) {
                    labels.addAll(HOST_LABELS);
                }
                break;
            case LOG_SERVICE:
                labels.addAll(CLUSTER_LABELS_LOG_SERVICE);
                if (scope == OcpAlarmScope.HOST) {
                    labels.addAll(HOST_LABELS);
                }
                break;
            case BINLOG:
                labels.addAll(CLUSTER_LABELS_BINLOG);
                if (scope == OcpAlarmScope.HOST) {
                    labels.addAll(HOST_LABELS);
                } else if (scope == OcpAlarmScope.BINLOG_SERVICE) {
                    labels.addAll(CLUSTER_LABELS_OB);
                    labels.add("tenant_name");
                }
                break;
            default:
                if (scope == OcpAlarmScope.CLUSTER) {
                    labels.add("app_cluster");
                } else {
                    labels.addAll(HOST_LABELS);
                }
        }
        return labels;
    }

    /**
     * The alarm metric name of a user-defined metric: app type, scope and metric key, e.g.
     * "custom_oceanbase_tenant_sql_qps".
     */
    public static String buildCustomAlarmMetric(OcpAppType appType, OcpAlarmScope scope, String metricKey) {
        String name = String.format("custom_%s_%s_%s", appType, scope, metricKey).toLowerCase(Locale.ROOT);
        return name.replaceAll("[^a-z0-9_.:]", "_");
    }

    /**
     * The value of the "app" label of the monitor metrics of the app type and scope, e.g. "OB" for
     * database metrics and "HOST" for host metrics.
     */
    public static String buildApp(OcpAppType appType, OcpAlarmScope scope, String metricKey) {
        if (appType == null) {
            return "";
        }
        switch (appType) {
            case OCEANBASE:
                return "OB";
            case LOG_SERVICE:
                return "LOGSERVICE";
            case OCP:
                return scope == OcpAlarmScope.HOST ? "HOST" : "OCP";
            default:
                return appType.toString();
        }
    }

    /**
     * The label filter of an alarm's metric: the labels written in the metric expression, then the
     * alarm's values of the target labels.
     */
    public static Map<String, String> calculateMetricLabels(List<String> targetLabels, String metricExpression,
            OcpLabels labels) {
        Map<String, String> metricLabels = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(metricExpression)) {
            metricLabels.putAll(MetricExpressionParser.parse(metricExpression).getLabels());
        }
        if (targetLabels != null && labels != null) {
            for (String label : targetLabels) {
                String value = labels.get(label);
                if (StringUtils.isNotEmpty(value)) {
                    metricLabels.put(label, value);
                }
            }
        }
        return metricLabels;
    }

    /**
     * The label filter as the monitor reads it: "key:value" pairs joined by commas.
     */
    public static String mergeMetricLabels(Map<String, String> metricLabels) {
        if (metricLabels == null) {
            return "";
        }
        return metricLabels.entrySet().stream()
                .filter(e -> StringUtils.isNotEmpty(e.getKey()) && e.getValue() != null)
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(","));
    }
}
