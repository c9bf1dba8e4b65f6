package com.veldevel.ocp.alarm.view;

import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;

import java.util.List;

import lombok.Data;

/**
 * One entry of an overview top list with its sub-counts.
 */
@Data
public class OcpAlarmOverviewTopItemView {

    private String title;
    private Long count;
    private List<OcpAlarmOverviewSubTopInfo> extraList;
}
