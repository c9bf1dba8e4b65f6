package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;

import java.time.OffsetDateTime;

import org.jetbrains.annotations.Nullable;

/**
 * Background work behind the alarm overview: self metrics and the top lists.
 */
public interface AlarmOverviewInnerService {

    /**
     * Publishes the alarm event counts as self metrics.
     */
    void refreshAlarmEventToSelfMetric();

    /**
     * Rebuilds the top list of one rule type for the given task instance and time window.
     */
    void processTopData(AlarmOverviewRuleType ruleType,
                        @Nullable Long taskInstanceId,
                        OffsetDateTime startTime,
                        OffsetDateTime endTime);
}
