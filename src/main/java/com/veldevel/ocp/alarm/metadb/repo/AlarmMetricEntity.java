/*
 * Maps one row of the alarm_metric table, linking an alarm type to a metric name with a minimum
 * step and two label strings. Lombok generates accessors, a builder and both constructors.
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
import lombok.extern.slf4j.Slf4j;

@Entity
@Table(name = "alarm_metric")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class AlarmMetricEntity {
    /**
     * As a boxed Long the id stays null until the database assigns the identity key on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * Both timestamps are left out of inserts and updates, so the database fills them and any
     * value set on the object is never written.
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    @Column(name = "alarm_type")
    private String alarmType;

    @Column(name = "metric")
    private String metric;

    @Column(name = "min_step")
    private Long minStep;

    @Column(name = "labels")
    private String labels;

    @Column(name = "groupby_labels")
    private String groupbyLabels;
}
