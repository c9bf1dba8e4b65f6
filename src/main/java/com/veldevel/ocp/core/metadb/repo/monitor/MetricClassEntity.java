/*
 * Maps each row of metric_class to a metric class, which MetricClassRepository finds by key and
 * type. Scope and type are stored as enum constant names, so renaming a constant stops existing
 * rows from being read.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A class of monitor metrics (for example the metrics of a cluster or of a host).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "metric_class")
public class MetricClassEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * The Java field is key but the column is class_key, and derived queries such as
     * findByKeyInAndType use the field name.
     */
    @Column(name = "class_key", nullable = false)
    private String key;

    @Column(name = "name")
    private String name;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope")
    private MetricScope scope;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private MetricType type;
}
