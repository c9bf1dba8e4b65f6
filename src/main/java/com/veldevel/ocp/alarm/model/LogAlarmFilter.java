package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log alarm rule as the host agent evaluates it: one detect rule of a LOG or LOGSTAT alarm
 * rule, flattened, with the targets it applies to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogAlarmFilter {

    private String alarmType;

    private Long alarmTemplateId;

    private ExpressionType expressionType;

    private Integer level;

    private Integer durationSeconds;

    private Integer evaluationIntervalSeconds;

    private Integer resolvedTimeoutSeconds;

    private Expression expression;

    private List<String> includeKeywords;

    private String includeKeywordsRelation;

    private List<String> excludeKeywords;

    private String excludeKeywordsRelation;

    private List<String> logLevels;

    private List<AlarmTarget> alarmTargets;

    /**
     * The metric of the rule and, for LOGSTAT rules, the comparison with a threshold, e.g.
     * metric "log_count", op ">", threshold 10.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Expression {

        private String metric;

        private String op;

        private Double threshold;
    }
}
