package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The detect rules of one alarm type in an alarm template, with the settings they share.
 * Templates hold them per scope.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScopeAlarmRule {

    private String alarmType;

    private String name;

    private OcpAlarmScope scope;

    private List<OcpAlarmDetectRule> alarmDetectRules;

    /**
     * Keywords that exclude log lines, for log alarm rules.
     */
    private LogAlarm.Keywords excludeKeywords;

    private Integer evaluationIntervalSeconds;

    private Integer resolveTimeoutSeconds;

    private boolean autoResolved;
}
