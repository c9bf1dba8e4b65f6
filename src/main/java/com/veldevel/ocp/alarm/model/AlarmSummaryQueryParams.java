package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which alarms an alarm summary counts: app type and scope, cluster and tenant, statuses and the
 * active time range.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmSummaryQueryParams {

    private OcpAppType appType;
    private OcpAlarmScope alarmScope;
    private String obClusterName;
    private String obClusterId;
    private String obTenantName;

    /**
     * Status values, as OcpAlarmStatus values.
     */
    private List<String> alarmStatuses;

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
