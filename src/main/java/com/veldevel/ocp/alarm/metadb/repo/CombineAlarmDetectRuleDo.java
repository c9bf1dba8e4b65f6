/*
 * Carries one alarm detection rule as a flat value object: its expression, severity level and
 * timing settings in seconds, plus the rule's and its template's alarm targets as JSON text;
 * Lombok generates accessors, equality, a builder and both constructors.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CombineAlarmDetectRuleDo {

    private Long id;

    private Long alarmTemplateId;

    private String alarmType;

    private String alarmMetric;

    private String appType;

    private String scope;

    private Boolean isDefault;

    private String expressionType;

    private String expression;

    private Integer level;

    private Integer durationSeconds;

    private Integer evaluationIntervalSeconds;

    private Integer resolveTimeoutSeconds;

    /**
     * Kept as raw JSON text, so callers must parse it themselves.
     */
    private String ruleAlarmTargetsJson;

    private Boolean ruleEnabled;

    private String templateAlarmTargetsJson;

    private OffsetDateTime updateTime;
}
