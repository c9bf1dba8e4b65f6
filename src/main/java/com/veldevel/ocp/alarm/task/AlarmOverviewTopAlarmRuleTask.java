/*
 * Runs the alarm-rule step of the alarm overview top-data refresh. It reads the task instance id
 * and a start/end time window from the task context, with the window parsed by the rule helper. It
 * then asks the alarm overview service to process top data of type ALARM_RULE over that window.
 * The context is returned unchanged, and rollback and cancel do nothing.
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
public class AlarmOverviewTopAlarmRuleTask implements Subtask {

    @Override
    public String getName() {
        return "Alarm Overview Top Alarm Rule";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context c) {
        Long taskInstanceId = ContextUtils.getContextLongValueDefaultNull(c, ContextKey.TASK_INSTANCE_ID);
        // The window is not computed here; it comes from time strings already in the context, so a
        // step that stores them must run before this one.
        Pair<OffsetDateTime, OffsetDateTime> pair = OcpAlarmOverviewRuleHelper.parseTimeStrToStartAndEndTime(c);
        OffsetDateTime startTime = pair.getLeft();
        OffsetDateTime endTime = pair.getRight();
        log.info("Alarm Overview Top Alarm Rule Task! taskInstanceId:{}, startTime:{}, endTime:{}", taskInstanceId,
                startTime, endTime);
        AlarmOverviewRuleType ruleType = AlarmOverviewRuleType.ALARM_RULE;
        AlarmOverviewInnerService overviewService = BeanUtils.getBean(AlarmOverviewInnerService.class);
        // All the work happens in the service, keyed by the rule type, so changing the type here
        // changes which top data is produced.
        overviewService.processTopData(ruleType, taskInstanceId, startTime, endTime);
        // Nothing is added to the context, so later steps see the same window this step used.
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
