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
 * A monitor metric: its key, the class and group it belongs to, and the versions of the managed
 * database that have it (null means unbounded).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "metric_meta")
public class MetricMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "metric_key", nullable = false)
    private String key;

    @Column(name = "class_name")
    private String className;

    @Column(name = "group_name")
    private String groupName;

    @Convert(converter = MetricDimension.DimensionConverter.class)
    @Column(name = "dimension")
    private MetricDimension dimension;

    @Column(name = "min_version")
    private String minVersion;

    @Column(name = "max_version")
    private String maxVersion;

    @Column(name = "is_built_in")
    private Boolean isBuiltIn;
}
