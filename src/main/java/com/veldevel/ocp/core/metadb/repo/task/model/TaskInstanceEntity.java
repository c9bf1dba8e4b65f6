/*
 * Maps each row of task_instance to one task run, which TaskInstanceRepository looks up by name
 * and state and bulk-updates. Name, type and state are required free-text strings, with no enum
 * check.
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a task template: its name, type, state and when it started and ended.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "task_instance")
public class TaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "state", nullable = false)
    private String state;

    /**
     * The column is declared DATETIME, which holds no offset, so how an offset is restored on read
     * depends on the JPA provider's settings.
     */
    @Column(name = "start_time", columnDefinition = "DATETIME")
    private OffsetDateTime startTime;

    @Column(name = "end_time", columnDefinition = "DATETIME")
    private OffsetDateTime endTime;
}
