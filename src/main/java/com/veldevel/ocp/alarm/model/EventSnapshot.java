package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A snapshot collected on a host for an event, e.g. for an alarm event. Field names equal those
 * of EventSnapshotEntity, which it is copied from by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EventSnapshot {

    private Long id;

    /**
     * Type of the event, e.g. the value of OcpEventType.AlarmEvent.
     */
    private String eventType;

    private Long eventId;

    /**
     * Path of the snapshot file on the host.
     */
    private String snapshotPath;

    private String svrIp;

    private OffsetDateTime createTime;
}
