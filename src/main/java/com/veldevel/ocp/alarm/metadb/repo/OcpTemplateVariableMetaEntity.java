/*
 * Maps one row of ocp2_template_variable_meta: a named variable grouped by category. Its text sits
 * in three deprecated description columns and an i18n key.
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

/**
 * The id comes from the database identity column on insert. gmtCreate and gmtModified are neither
 * insertable nor updatable, so JPA never writes them and only the database sets their values. No
 * builder field has a default, so any field the builder is not given stays null.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "ocp2_template_variable_meta")
public class OcpTemplateVariableMetaEntity {

    /**
     * Id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Create time.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    /**
     * Modify time.
     */
    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    /**
     * Category.
     */
    @Column(name = "category")
    private String category;

    /**
     * Name.
     */
    @Column(name = "name")
    private String name;

    /**
     * Description.
     */
    @Deprecated
    @Column(name = "description1")
    private String description1;

    /**
     * Description.
     */
    @Deprecated
    @Column(name = "description2")
    private String description2;

    /**
     * Description.
     */
    @Deprecated
    @Column(name = "description3")
    private String description3;

    /**
     * Description i18n key.
     */
    @Column(name = "description_i18n_key")
    private String descriptionI18nKey;

}
