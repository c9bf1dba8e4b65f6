package com.veldevel.ocp.alarm.metadb.repo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A detect rule of a template joined with its alarm rule's name and scope. The all-args
 * constructor is called by JPQL in field order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScopeAlarmDetectRuleDo {
    private Long id;
    private Long alarmTemplateId;
    private String alarmType;
    private String nameI18nJson;
    private String nameI18nKey;
    private String scope;
    private String alarmMetric;
    private String expressionType;
    private String expression;
    private Integer level;
    private Integer durationSeconds;
    private Integer evaluationIntervalSeconds;
    private Integer resolveTimeoutSeconds;
    private Boolean isDefault;
    private Integer modifyMark;
}
