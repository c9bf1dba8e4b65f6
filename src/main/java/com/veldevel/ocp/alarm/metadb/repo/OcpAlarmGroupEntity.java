/*
 * JPA entity for the ocp2_alarm_group table, holding a group's name, i18n data and alarm type list
 * as JSON. Lombok generates accessors, a builder and both constructors; the no-arg constructor
 * lets JPA instantiate rows.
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
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Builder
@Table(name = "ocp2_alarm_group")
@NoArgsConstructor
@AllArgsConstructor
@Data
public class OcpAlarmGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Because the column is neither insertable nor updatable, JPA never writes these timestamps,
     * and their values come only from the database.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    /**
     * createdBy is written on insert only, and later saves leave the stored value unchanged.
     */
    @Column(name = "created_by", updatable = false)
    private String createdBy;

    @Column(name = "modified_by")
    private String modifiedBy;

    @Column(name = "name")
    private String name;

    /**
     * isBuildIn is likewise fixed at insert time.
     */
    @Column(name = "is_build_in", updatable = false)
    private Boolean isBuildIn;

    @Column(name = "alarm_types_json")
    private String alarmTypesJson;

    @Column(name = "name_i18n")
    private String nameI18nJson;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

}
