package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One time window of a day, with start and end as "HH:mm", e.g. "08:00" to "18:00".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmTimeRange {

    private String startTime;

    private String endTime;
}
