/*
 * Maps rows of ocp2_alarm_filter, each holding an app type, a scope, an optional until time and
 * several text columns named as JSON. Lombok generates the accessors, a builder and both
 * constructors.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "ocp2_alarm_filter")
public class OcpAlarmFilterEntity {

    @Id
    @Column(name = "id", nullable = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both timestamps are read-only to JPA, so the database fills them and saving the entity never
     * overwrites them.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "description")
    private String description;

    @Column(name = "app_type")
    private String appType;

    @Column(name = "scope")
    private String scope;

    /**
     * The JSON-named columns are plain strings here, and nothing in this mapping parses or checks
     * them, so whoever writes them owns their format.
     */
    @Column(name = "match_conditions_json")
    private String matchConditionsJson;

    @Column(name = "alarm_types_json")
    private String alarmTypesJson;

    @Column(name = "until_at")
    private OffsetDateTime untilAt;

    @Column(name = "filter_time_range_json")
    private String filterTimeRangeJson;

    /**
     * The column names alarm_labels and alarm_targets lack the Json suffix that the field names
     * carry.
     */
    @Column(name = "alarm_labels")
    private String alarmLabelsJson;

    @Column(name = "alarm_targets")
    private String alarmTargetsJson;
}
