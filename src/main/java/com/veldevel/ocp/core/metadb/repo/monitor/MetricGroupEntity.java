/*
 * Maps each row of metric_group to a metric group that points to its class by class_name, a plain
 * text column rather than a JPA relation. The dimension column goes through MetricDimension's
 * converter, so NULL or blank text reads as EMPTY and a null field is written as an empty string.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of monitor metrics within a class, optionally split by a dimension.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "metric_group")
public class MetricGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "group_key", nullable = false)
    private String key;

    /**
     * Matched against a set of class names by findByClassNameInAndKeyIn.
     */
    @Column(name = "class_name")
    private String className;

    @Column(name = "name")
    private String name;

    @Column(name = "name_i18n_key")
    private String nameI18nKey;

    @Convert(converter = MetricDimension.DimensionConverter.class)
    @Column(name = "dimension")
    private MetricDimension dimension;
}
