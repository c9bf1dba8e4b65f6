package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Extra data of one overview top entry, stored as JSON with the entry: its sub-top list.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmOverviewExtraData {

    private List<OcpAlarmOverviewSubTopInfo> subTopList;
}
