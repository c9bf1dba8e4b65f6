package com.veldevel.ocp.core.task.engine.model;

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
}
