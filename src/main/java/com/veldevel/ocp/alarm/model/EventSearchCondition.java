package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Criteria of an alarm event search. Unset (null or empty) criteria do not restrict the search.
 * Some fields are filled by the search itself from others: alarmTypes from alarmGroupIds,
 * queryAlarmTargets and alarmTargetList from alarmTargets or targetJson, readableClusterNames from
 * the caller's permissions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventSearchCondition {

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private String alarmType;

    private List<String> alarmTypes;

    private List<Long> alarmGroupIds;

    private List<Integer> levels;

    private List<OcpAlarmStatus> statuses;

    /**
     * Matched, ignoring case, against type, target, summary, description and label values.
     */
    private String keyword;

    private OffsetDateTime activeAtStart;

    private OffsetDateTime activeAtEnd;

    private OffsetDateTime afterGmtModified;

    /**
     * Alarm target search strings.
     */
    private List<String> alarmTargets;

    /**
     * Alarm targets as JSON; replaces alarmTargets when set.
     */
    private String targetJson;

    private List<QueryAlarmTarget> queryAlarmTargets;

    /**
     * Target keys compared with the stored query alarm target.
     */
    private List<String> alarmTargetList;

    private String obClusterName;

    private Long obClusterId;

    private List<String> readableClusterNames;

    private List<String> readableBackupClusterNames;

    private OcpBuildInLabels labels;

    /**
     * Whether found alarms get their statistics (e.g. notification counts) filled in.
     */
    @Builder.Default
    private boolean needStatistic = true;
}
