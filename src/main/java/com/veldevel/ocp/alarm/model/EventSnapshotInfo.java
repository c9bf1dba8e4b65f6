package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The snapshots collected for an event, and the metrics its alarm type collects.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventSnapshotInfo {

    private List<EventSnapshot> snapshots;

    private List<EventMetric> metrics;
}
