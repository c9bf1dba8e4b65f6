/*
 * Carries one stored task between the repository, the task factory and the manager, which keys its
 * running tasks by uuid and logs the uuid and taskType.
 */
package com.veldevel.ocp.alarm.utils.task;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One row of ocp_global_task; the property names are those of the entity.
 */
@Data
public class TaskInfo {

    private Long id;

    private OffsetDateTime gmtCreate;

    private OffsetDateTime gmtModified;

    private String uuid;

    private String taskType;

    private String target;

    private String parameters;

    private Integer intervalSeconds;

    private TaskStatus status;

    private String executorName;

    private OffsetDateTime createAt;

    private OffsetDateTime startAt;

    private OffsetDateTime endAt;

    private OffsetDateTime heartbeatAt;

    private String result;
}
