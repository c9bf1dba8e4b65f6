package com.veldevel.ocp.alarm.view;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Where a top list comes from: the sizes, the task run it was read from and its time range.
 */
@Data
public class OcpAlarmOverviewTopExtraInfo {

    private Integer topCount;
    private Integer subTopCount;

    /**
     * Whether the latest run of the overview task succeeded, so that the list is current.
     */
    private boolean newData;

    /**
     * Id of the task run that the list was read from.
     */
    private Long searchTaskId;

    /**
     * Id of the latest run when it has not succeeded.
     */
    private Long notSuccessTaskId;

    private OffsetDateTime startAt;
    private OffsetDateTime endAt;
}
