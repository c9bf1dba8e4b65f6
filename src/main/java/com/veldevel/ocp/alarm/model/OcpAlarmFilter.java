package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An alarm filter (silencer): alarms that match its app type, scope, alarm types, targets and
 * labels are silenced until untilAt, optionally only within daily time ranges. Field names equal
 * those of OcpAlarmFilterEntity, which it is copied to and from by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OcpAlarmFilter extends OcpBasicTimeInfo {

    private Long id;

    private String description;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private List<OcpMatchCondition> matchConditions;

    private List<String> alarmTypes;

    /**
     * Label name to regular expression of the value.
     */
    private OcpLabels alarmLabels;

    private List<AlarmTarget> alarmTargets;

    private OcpAlarmFilterTimeRanges filterTimeRange;

    /**
     * The filter silences alarms until this time.
     */
    private OffsetDateTime untilAt;

    /**
     * Derived from untilAt when the filter is read; not stored.
     */
    private AlarmFilterStatus status;

    /**
     * Whether the filter is still in force.
     */
    public enum AlarmFilterStatus {
        VALID,
        EXPIRED
    }
}
