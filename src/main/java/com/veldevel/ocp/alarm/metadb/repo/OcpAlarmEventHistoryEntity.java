/*
 * JPA mapping of one row of the ocp2_alarm_event_history table, which holds an alarm's type, app
 * type, scope, level, status, targets, text, label JSON and lifecycle timestamps.
 * OcpAlarmEventHistoryRepository reads, counts, filters and bulk-updates these rows.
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

@Slf4j
@Getter
@Setter
@Entity
@Table(name = "ocp2_alarm_event_history")
public class OcpAlarmEventHistoryEntity {
    /**
     * The database assigns the key on insert (IDENTITY), so the field stays null until the entity
     * is saved and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "alarm_id", nullable = false)
    private Long alarmId;

    /**
     * JPA never writes gmt_create or gmt_modified, so any value here comes only from what the
     * database holds when the row is read.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "alarm_type")
    private String alarmType;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "scope")
    private String scope;

    @Column(name = "level")
    private Integer level;

    @Column(name = "status")
    private String status;

    @Column(name = "target")
    private String target;

    /**
     * The field name differs from its column: it maps alarm_target, while the separate target
     * field maps the target column.
     */
    @Column(name = "alarm_target")
    private String queryAlarmTarget;

    @Column(name = "summary")
    private String summary;

    @Column(name = "description")
    private String description;

    @Column(name = "active_at", columnDefinition = "DATETIME")
    private OffsetDateTime activeAt;

    @Column(name = "resolved_at", columnDefinition = "DATETIME")
    private OffsetDateTime resolvedAt;
    /**
     * Stored as raw text, and the repository's keyword search runs a substring LIKE over it.
     */
    @Column(name = "labels_json")
    private String labelsJson;

    @Column(name = "updated_at", columnDefinition = "DATETIME")
    private OffsetDateTime updatedAt;

    @Column(name = "status_updated_at", columnDefinition = "DATETIME")
    private OffsetDateTime statusUpdatedAt;
}
