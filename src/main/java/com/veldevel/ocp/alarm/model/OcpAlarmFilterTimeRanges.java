package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The time windows in which a filter or a subscription level applies, e.g. every DAY from 08:00
 * to 18:00. Stored as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmFilterTimeRanges {

    private OcpAlarmTimeRangeType timeRangeType;

    private List<OcpAlarmTimeRange> timeRanges;
}
