/*
 * Registers the alarm history archive schedule as a single-node workflow that runs
 * ArchiveAlarmHistoryDataTask. isSingleton returns true.
 */
package com.veldevel.ocp.alarm.task;

import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;

import org.springframework.stereotype.Component;

@Component
public class ArchiveAlarmHistorySchedule implements ScheduleTemplateFactory {

    @Override
    public Template getTemplate() {
        TemplateBuilder templateBuilder = new TemplateBuilder();
        // With only one node, addNode is enough and no wait step is needed.
        return templateBuilder.name("Archive alarm history data")
                .addNode(new Node(new ArchiveAlarmHistoryDataTask())).build();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
