/*
 * Runs the app-type-and-scope step of the alarm overview top-data refresh. It takes the task
 * instance id and the start/end window from the context and asks the alarm overview service to
 * process top data of type APPTYPE_AND_SCOPE for that window. Apart from the type and log text, it
 * works like the alarm-rule and alarm-target steps. Rollback and cancel leave everything
 * unchanged.
 */
package com.veldevel.ocp.alarm.task;

import com.veldevel.ocp.alarm.AlarmOverviewInnerService;
import com.veldevel.ocp.alarm.enums.AlarmOverviewRuleType;
import com.veldevel.ocp.alarm.helper.OcpAlarmOverviewRuleHelper;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmOverviewTopAppScopeTask implements Subtask {

    @Override
    public String getName() {
        return "Alarm Overview Top AppType And Scope";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context c) {
        Long taskInstanceId = ContextUtils.getContextLongValueDefaultNull(c, ContextKey.TASK_INSTANCE_ID);
        // The start and end come from time strings already stored in the context, not from the
        // current clock, so every top-data step in one run shares a single window.
        Pair<OffsetDateTime, OffsetDateTime> pair = OcpAlarmOverviewRuleHelper.parseTimeStrToStartAndEndTime(c);
        OffsetDateTime startTime = pair.getLeft();
        OffsetDateTime endTime = pair.getRight();
        log.info("Alarm Overview Top AppType And Scope Task! taskInstanceId:{}, startTime:{}, endTime:{}",
                 taskInstanceId, startTime, endTime);
        AlarmOverviewInnerService overviewService = BeanUtils.getBean(AlarmOverviewInnerService.class);
        // This call does all the processing, and the rule type passed decides which top data is
        // built.
        overviewService.processTopData(AlarmOverviewRuleType.APPTYPE_AND_SCOPE, taskInstanceId, startTime, endTime);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
        // NOTHING should do
    }

}
