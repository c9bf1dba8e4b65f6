package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A snapshot of an event to store. Field names equal those of EventSnapshotEntity, which it is
 * copied to by property name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpEventSnapshot {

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
