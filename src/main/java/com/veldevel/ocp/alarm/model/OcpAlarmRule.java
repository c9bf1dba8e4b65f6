package com.veldevel.ocp.alarm.model;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricDimension;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The rule of one alarm type: what raises it (its detect rules), on which targets, how it is named
 * and described, and when it resolves. The property names are those of OcpAlarmRuleEntity where
 * both have one, as it is copied to and from the entity by name; the JSON columns are converted by
 * hand.
 */
@Data
@NoArgsConstructor
public class OcpAlarmRule {

    private Long id;
    private OffsetDateTime gmtCreate;
    private OffsetDateTime gmtModified;
    private String createdBy;
    private String modifiedBy;
    private String alarmType;
    private OcpAppType appType;
    private OcpAlarmScope scope;

    /**
     * Template of the detect rules in use; 0 for the rules of no template.
     */
    private Long alarmTemplateId;

    /**
     * Name in the locale of the request; name1 is the name given in a request for the locale of
     * the request when name is empty. The same holds for the two templates.
     */
    private String name;
    private String name1;
    private String summaryTemplate;
    private String summaryTemplate1;
    private String descriptionTemplate;
    private String descriptionTemplate1;

    private Integer level;
    private Integer durationSeconds;
    private Integer evaluationIntervalSeconds;
    private Integer resolveTimeoutSeconds;

    /**
     * Whether the alarm resolves by itself once the condition is gone.
     */
    private boolean autoResolved;

    private Boolean isBuildIn;
    private Boolean isEnabled;

    /**
     * Latest change of the rule, its template or its detect rules.
     */
    private OffsetDateTime ruleTemplateVersionTime;

    /**
     * Latest change of the targets the rule detects on.
     */
    private OffsetDateTime alarmTargetVersion;

    /**
     * Labels that tell the targets of the alarm apart.
     */
    private List<String> targetLabels;

    private List<String> alarmGroupNames;
    private List<OcpAlarmGroup> alarmGroups;
    private List<AlarmTarget> alarmTargets;

    /**
     * Targets of the detect rules, i.e. of their template.
     */
    private List<AlarmTarget> detectRuleAlarmTargets;

    private List<OcpAlarmDetectRule> alarmDetectRules;

    /**
     * Metas of the alarm metrics of the detect rules, keyed by alarm metric.
     */
    private Map<String, OcpAlarmMetricMeta> alarmMetricMetas;

    /**
     * Texts per locale, keyed like "name_zh_CN", and the message keys of their defaults.
     */
    private Map<String, String> nameI18n;
    private String nameI18nKey;
    private Map<String, String> summaryTemplateI18n;
    private String summaryTemplateI18nKey;
    private Map<String, String> descriptionTemplateI18n;
    private String descriptionTemplateI18nKey;

    /**
     * Exclude keywords of a log alarm rule.
     */
    private LogAlarm.Keywords excludeKeywords;

    /**
     * Where each metric of the rule is charted, keyed by metric.
     */
    private Map<String, MetricDiagram> metricDiagram;

    public Boolean isIsBuildIn() {
        return isBuildIn;
    }

    public Boolean isIsEnabled() {
        return isEnabled;
    }

    /**
     * The version of a rule for detection: the later of the rule's and its targets' version, so
     * that a detector is rebuilt when either changes.
     */
    public static OffsetDateTime getVersionTime(OcpAlarmRule rule) {
        OffsetDateTime ruleVersion = rule.getRuleTemplateVersionTime();
        OffsetDateTime targetVersion = rule.getAlarmTargetVersion();
        if (ruleVersion == null) {
            return targetVersion;
        }
        if (targetVersion == null) {
            return ruleVersion;
        }
        return targetVersion.isAfter(ruleVersion) ? targetVersion : ruleVersion;
    }

    /**
     * The description templates per locale that alarms are described with. The map is never null;
     * it is empty when the rule has none.
     */
    public Map<String, String> calcEffectiveDescriptionTemplateI18n() {
        return descriptionTemplateI18n == null ? new HashMap<>() : descriptionTemplateI18n;
    }

    /**
     * Where a metric is charted in the monitor pages.
     */
    @Data
    @NoArgsConstructor
    public static class MetricDiagram {

        private String metric;
        private String metricScope;
        private String metricClass;
        private String metricGroup;
        private MetricDimension metricDimension;
        private String minVersion;
        private String maxVersion;
    }
}
