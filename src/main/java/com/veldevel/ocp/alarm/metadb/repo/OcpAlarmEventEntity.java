/*
 * Maps one alarm event row in ocp2_alarm_event. The row holds the alarm's type, level, status,
 * target, text, labels and lifecycle times. Lombok generates accessors only, and the implicit
 * no-argument constructor is kept.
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
@Table(name = "ocp2_alarm_event")
public class OcpAlarmEventEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Both gmt timestamps are never written by JPA, so the database must supply them. Contrast
     * updatedAt and statusUpdatedAt, which the application writes.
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
     * The field name differs from its column: queryAlarmTarget maps to alarm_target, which is
     * separate from target.
     */
    @Column(name = "alarm_target")
    private String queryAlarmTarget;
    @Column(name = "summary")
    private String summary;
    @Column(name = "description")
    private String description;
    /**
     * Stored as DATETIME, so the column itself keeps no offset.
     */
    @Column(name = "active_at", columnDefinition = "DATETIME")
    private OffsetDateTime activeAt;
    @Column(name = "resolved_at", columnDefinition = "DATETIME")
    private OffsetDateTime resolvedAt;
    /**
     * Stored as plain text, so any JSON parsing is left to callers.
     */
    @Column(name = "labels_json")
    private String labelsJson;
    @Column(name = "updated_at", columnDefinition = "DATETIME")
    private OffsetDateTime updatedAt;
    @Column(name = "status_updated_at", columnDefinition = "DATETIME")
    private OffsetDateTime statusUpdatedAt;
}
