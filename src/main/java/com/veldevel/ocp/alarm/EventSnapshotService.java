package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.EventSnapshot;
import com.veldevel.ocp.alarm.model.OcpEventType;

import java.util.List;

/**
 * Reads the snapshots collected for an event.
 */
public interface EventSnapshotService {

    List<EventSnapshot> getEventSnapshots(OcpEventType eventType, Long eventId);
}
