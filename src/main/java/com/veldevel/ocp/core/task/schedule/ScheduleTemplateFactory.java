package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.runtime.Template;

/**
 * A task run on a schedule: {@link ScheduleTemplateRunner} submits a fresh template from each such
 * bean at its interval.
 */
public interface ScheduleTemplateFactory {

    Template getTemplate();

    /**
     * True when no new run may start while a run of the same template name is still RUNNING.
     */
    boolean isSingleton();
}
