/*
 * Maps one row of the event_snapshot table. Each row ties an event, identified by its type and id,
 * to a snapshot path and a server IP. The row's id and creation time come from the database rather
 * than from Java code.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@Slf4j
@Entity
@Table(name = "event_snapshot")
public class EventSnapshotEntity {

    /**
     * Leave this null before saving, because the IDENTITY strategy has the database assign it on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "event_type")
    private String eventType;

    @Column(name = "event_id")
    private Long eventId;

    @Column(name = "snapshot_path")
    private String snapshotPath;

    @Column(name = "svr_ip")
    private String svrIp;

    /**
     * This column is left out of INSERT and UPDATE statements, so setting it in Java never changes
     * the stored value. It is only read back from the column.
     */
    @Column(name = "create_time", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createTime;
}
