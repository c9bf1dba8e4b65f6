/*
 * Declares how detect rules are read, saved, deleted and repaired, both for single alarm rules and
 * for alarm templates, and how to find the alarm rules that use a monitor metric. Combine rules
 * are handled apart from plain rules: the enabled combine entities are fetched on their own and
 * can then be passed back in to be turned into effective rule groups.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.metadb.repo.CombineAlarmDetectRuleDo;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmMetricMetaEntity;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.ScopeAlarmRule;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;

import java.util.List;
import java.util.Map;

/**
 * Persistence and evaluation of the detect rules of alarm rules and templates.
 */
public interface IOcpAlarmDetectRuleService {

    List<CombineAlarmDetectRuleDo> getEnabledCombineAlarmDetectRules();

    /**
     * Takes entities such as those returned by getEnabledCombineAlarmDetectRules. Each map value
     * is a list of rule groups, and each group is itself a list of detect rules.
     */
    Map<String, List<List<OcpAlarmDetectRule>>> getEffectCombineAlarmDetectRules(
            List<CombineAlarmDetectRuleDo> entities);

    List<String> getBuiltInRuleTargetLabelsByAlarmMetric(String alarmMetric);

    Map<String, List<OcpAlarmDetectRule>> getAllAlarmDetectRules();

    List<OcpAlarmDetectRule> getAllAlarmDetectRuleList();

    List<OcpAlarmDetectRule> getAlarmDetectRulesByAlarmTypeAndTemplateId(String alarmType, Long alarmTemplateId);

    List<OcpAlarmDetectRule> saveAlarmDetectRules(OcpAlarmRule alarmRule);

    int deleteByAlarmType(String alarmType);

    Map<String, List<ScopeAlarmRule>> getAlarmDetectRulesByTemplateId(Long id);

    void saveAlarmTemplateDetectRules(Long alarmTemplateId, String appType,
            Map<String, List<ScopeAlarmRule>> scopeAlarmRules);

    void fixDetectRule(Long alarmTemplateId, String appType, ScopeAlarmRule alarmRule,
            List<OcpAlarmMetricMetaEntity> metas);

    void fixAlarmDetectRule(OcpAlarmRule rule, OcpAlarmDetectRule detectRule);

    List<CheckMetricItemRelationResult.RelatedAlarm> queryRelatedAlarmRulesByMetric(String metricName);
}
