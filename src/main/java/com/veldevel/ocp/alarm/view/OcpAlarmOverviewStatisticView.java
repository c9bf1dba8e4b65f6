package com.veldevel.ocp.alarm.view;

import lombok.Data;

/**
 * Alarm and notification counts of a time range for the overview.
 */
@Data
public class OcpAlarmOverviewStatisticView {

    /**
     * Alarms of the range of the same length just before the requested one.
     */
    private Long lastCycleAlarmCount;
    private Long alarmCount;
    private Long resolvedCount;
    private Long silenceCount;
    private Long notifierSendSuccessCount;
    private Long notifierSendFailCount;
}
