/*
 * Pairs one top list's entries with the metadata of where they were read from; Lombok adds the
 * accessors and both constructors.
 */
package com.veldevel.ocp.alarm.view;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An overview top list.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmOverviewTopView {

    private OcpAlarmOverviewTopExtraInfo extraInfo;
    private List<OcpAlarmOverviewTopItemView> contents;
}
