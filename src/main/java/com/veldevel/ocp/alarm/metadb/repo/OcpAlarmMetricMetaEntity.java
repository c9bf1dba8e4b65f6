/*
 * JPA entity for one row of the ocp2_alarm_metric_meta table, where each row is keyed by a unique
 * alarm_metric. Lombok generates accessors, equals, hashCode, toString, both constructors and a
 * builder, and makes the fields private.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;
import lombok.extern.slf4j.Slf4j;

@Entity
@Table(name = "ocp2_alarm_metric_meta",
        uniqueConstraints = {@UniqueConstraint(columnNames = "alarm_metric")})
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Slf4j
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OcpAlarmMetricMetaEntity implements Serializable {

    // The database assigns this through an identity column when the row is inserted, so it stays
    // null until the entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    Long id;

    // Left out of every INSERT and UPDATE, so only the database fills this column; an entity saved
    // in memory keeps null here until it is reloaded.
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    OffsetDateTime gmtModified;

    // The table's unique constraint covers this column, so writing a second row with the same
    // value fails when the change is flushed.
    @Column(name = "alarm_metric")
    String alarmMetric;

    @Column(name = "metric_expression")
    String metricExpression;

    @Column(name = "aggregate_rules")
    String aggregateRules;

    @Column(name = "is_built_in")
    Boolean isBuiltIn;

    @Column(name = "meta_type")
    String metaType;

    @Column(name = "metric_interval")
    Integer metricInterval;

    @Column(name = "metric_meta_id")
    Long metricMetaId;

    @Column(name = "metric_class_name")
    String metricClassName;

    @Column(name = "metric_group_name")
    String metricGroupName;

    @Column(name = "metric_name")
    String metricName;

    @Column(name = "window_size_seconds")
    Integer windowSizeSeconds;

    @Column(name = "app_type")
    String appType;

    @Column(name = "scope")
    String scope;

    @Column(name = "target_labels")
    String targetLabels;

    // The explicit null matches the field default, so the builder and the no-argument constructor
    // both leave this null.
    @Column(name = "name_i18n")
    String nameI18nJson = null;

    @Column(name = "name_i18n_key")
    String nameI18nKey;

    @Column(name = "description_i18n")
    String descriptionI18nJson = null;

    @Column(name = "description_i18n_key")
    String descriptionI18nKey;

    @Column(name = "unit_i18n")
    String unitI18nJson = null;

    @Column(name = "unit_i18n_key")
    String unitI18nKey;

    @Column(name = "unit_name")
    String unitName;

    @Column(name = "value_typical")
    Double valueTypical;

    @Column(name = "value_max_limit")
    Double valueMaxLimit;

    @Column(name = "value_min_limit")
    Double valueMinLimit;

    // Exempts this field from the private level set by FieldDefaults, leaving it package-private;
    // Lombok still generates its getter and setter.
    @PackagePrivate
    @Column(name = "route_type")
    String routeType;

}
