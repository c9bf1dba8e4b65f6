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
 * Corresponds to database table {@code ocp_global_task}
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "ocp_global_task")
public class OcpGlobalTaskEntity {

    /**
     * id
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * create time
     */
    @Column(name = "gmt_create", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtCreate;

    /**
     * modify time
     */
    @Column(name = "gmt_modified", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime gmtModified;

    /**
     * uuid
     */
    @Column(name = "uuid")
    private String uuid;

    /**
     * task_type
     */
    @Column(name = "task_type")
    private String taskType;

    /**
     * target
     */
    @Column(name = "target")
    private String target;

    /**
     * parameters
     */
    @Column(name = "parameters")
    private String parameters;

    /**
     * interval_seconds
     */
    @Column(name = "interval_seconds")
    @Builder.Default
    private Integer intervalSeconds = 0;

    /**
     * status
     */
    @Column(name = "status")
    private String status;

    /**
     * executor_name
     */
    @Column(name = "executor_name")
    private String executorName;

    /**
     * create_at
     */
    @Column(name = "create_at", columnDefinition = "DATETIME", insertable = false, updatable = false)
    private OffsetDateTime createAt;

    /**
     * start_at
     */
    @Column(name = "start_at", columnDefinition = "DATETIME")
    private OffsetDateTime startAt;

    /**
     * end_at
     */
    @Column(name = "end_at", columnDefinition = "DATETIME")
    private OffsetDateTime endAt;

    /**
     * heartbeat_at
     */
    @Column(name = "heartbeat_at", columnDefinition = "DATETIME")
    private OffsetDateTime heartbeatAt;

    /**
     * result
     */
    @Column(name = "result")
    private String result;

}
