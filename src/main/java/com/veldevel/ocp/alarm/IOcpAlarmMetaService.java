/*
 * Declares lookups of alarm metric metas by app type, scope and metric name or by alarm metric,
 * and of template variable metas by category. It also covers creating new alarm metrics, listing
 * log alarm levels, and resolving the monitor metric group behind an alarm type within a template.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaEntity;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetas;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetas;
import com.veldevel.ocp.monitor.model.MetricGroup;

import java.util.List;

/**
 * The catalogue of alarm metrics and template variables.
 */
public interface IOcpAlarmMetaService {

    List<OcpAlarmMetricMetaEntity> fetchAlarmMetricMetas(String appType, String scope, List<String> metrics);

    OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType, String scope, String metricName);

    OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType, String scope, String metricName, boolean fromApi);

    /**
     * The metric group is narrowed by the labels and alarm level passed in, as well as by the
     * template and alarm type.
     */
    MetricGroup getMetricGroupByAlarmType(Long alarmTemplateId, String alarmType, OcpLabels labels,
            Integer alarmLevel);

    OcpAlarmMetricMeta getAlarmMetricMetaByAlarmMetric(String alarmMetric);

    List<OcpAlarmMetricMeta> findByAlarmMetrics(List<String> alarmMetrics);

    OcpTemplateVariableMetas fetchAlarmTemplateVariableMetas(String category);

    OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric newAlarmMetric);

    List<LogAlarmLevel> getLogAlarmLevels();
}
