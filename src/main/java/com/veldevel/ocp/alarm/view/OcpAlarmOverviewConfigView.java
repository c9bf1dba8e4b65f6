package com.veldevel.ocp.alarm.view;

import lombok.Data;

/**
 * Sizes of the overview top lists.
 */
@Data
public class OcpAlarmOverviewConfigView {

    /**
     * Number of entries of a top list.
     */
    private Integer topCount;

    /**
     * Number of sub-entries of each top list entry.
     */
    private Integer subTopCount;
}
