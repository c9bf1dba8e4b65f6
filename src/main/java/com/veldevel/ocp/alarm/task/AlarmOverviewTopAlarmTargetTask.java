/*
 * Runs the alarm-target step of the alarm overview top-data refresh. It reads the task instance id
 * and the start/end window from the context, logs them, and asks the alarm overview service to
 * process top data of type ALARM_TARGET over that window. Its shape matches the alarm-rule step,
 * with only the rule type and log text differing. Rollback returns the context as is and cancel
 * does nothing.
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
public class AlarmOverviewTopAlarmTargetTask implements Subtask {

    @Override
    public String getName() {
        return "Alarm Overview Top Alarm Target";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context c) {
        Long taskInstanceId = ContextUtils.getContextLongValueDefaultNull(c, ContextKey.TASK_INSTANCE_ID);
        // The helper parses the time strings held in the context into the pair; the left value is
        // the start and the right value is the end.
        Pair<OffsetDateTime, OffsetDateTime> pair = OcpAlarmOverviewRuleHelper.parseTimeStrToStartAndEndTime(c);
        OffsetDateTime startTime = pair.getLeft();
        OffsetDateTime endTime = pair.getRight();
        log.info("Alarm Overview Top Alarm Target Task! taskInstanceId:{}, startTime:{}, endTime:{}", taskInstanceId,
                 startTime, endTime);
        AlarmOverviewInnerService overviewService = BeanUtils.getBean(AlarmOverviewInnerService.class);
        // The same service method serves every top-data step, and the ALARM_TARGET type is what
        // selects this step's data.
        overviewService.processTopData(AlarmOverviewRuleType.ALARM_TARGET, taskInstanceId, startTime, endTime);
        // The context is passed on untouched, so the next step reads the same window.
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
