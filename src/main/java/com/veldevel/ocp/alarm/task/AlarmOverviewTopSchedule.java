/*
 * Builds the scheduled workflow that refreshes alarm overview top data. A start step fixes the
 * time window, and then the alarm-rule, alarm-target and app-type/scope steps run in that order,
 * with a wait node between each pair. isSingleton returns true.
 */
package com.veldevel.ocp.alarm.task;

import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.service.task.business.WaitNode;

import org.springframework.stereotype.Component;

@Component
public class AlarmOverviewTopSchedule implements ScheduleTemplateFactory {

    @Override
    public Template getTemplate() {
        TemplateBuilder builder = new TemplateBuilder();
        // The start task must stay first because it writes the start and end time strings into the
        // context, and every later step parses them from there.
        return builder.name("AlarmOverviewTopSchedule")
                .andThen(new Node(new AlarmOverviewTopStartTask()))
                .andThen(new Node(new AlarmOverviewTopAlarmRuleTask()))
                .andThen(new WaitNode())
                .andThen(new Node(new AlarmOverviewTopAlarmTargetTask()))
                .andThen(new WaitNode())
                .andThen(new Node(new AlarmOverviewTopAppScopeTask()))
                .build();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
