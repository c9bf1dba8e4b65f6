package com.veldevel.ocp.alarm.dto;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * One count of alarm history rows for the overview, grouped by some of its key fields. It is also the
 * key when counts are merged, so equality covers the key fields only, not the count nor the
 * sub-counts.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = {"count", "subDtoMap"})
public class AlarmOverviewTopSimpleDTO {

    private String alarmType;
    private String alarmTarget;
    private String appType;
    private String scope;
    private Integer level;
    private Long count;

    /**
     * Counts of this group split by the sub-group key.
     */
    private Map<AlarmOverviewTopSimpleDTO, Long> subDtoMap;

    /**
     * Counts grouped by alarm type and level.
     */
    public AlarmOverviewTopSimpleDTO(String alarmType, Integer level, Long count) {
        this.alarmType = alarmType;
        this.level = level;
        this.count = count;
    }

    /**
     * Counts grouped by alarm target and alarm type.
     */
    public AlarmOverviewTopSimpleDTO(String alarmTarget, String alarmType, Long count) {
        this.alarmTarget = alarmTarget;
        this.alarmType = alarmType;
        this.count = count;
    }

    /**
     * Counts grouped by app type, scope, alarm target and level.
     */
    public AlarmOverviewTopSimpleDTO(String appType, String scope, String alarmTarget, Integer level, Long count) {
        this.appType = appType;
        this.scope = scope;
        this.alarmTarget = alarmTarget;
        this.level = level;
        this.count = count;
    }

    /**
     * Key of an app type and scope.
     */
    public AlarmOverviewTopSimpleDTO(String appType, String scope) {
        this.appType = appType;
        this.scope = scope;
    }
}
