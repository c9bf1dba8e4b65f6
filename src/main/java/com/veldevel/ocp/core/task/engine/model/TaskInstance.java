package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A submitted task as the submitter sees it right after submission.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstance {

    private Long id;

    private String name;

    private TaskType type;

    private String state;

    private OffsetDateTime startTime;
}
