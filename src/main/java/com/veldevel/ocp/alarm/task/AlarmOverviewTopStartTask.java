/*
 * Computes the time window for the top-data refresh and stores it in the shared context for the
 * steps that follow. The window ends at midnight at the start of today, in the current offset, and
 * begins the configured number of hours earlier. Both ends are written as strings under the alarm
 * event select start and end keys.
 */
package com.veldevel.ocp.alarm.task;

import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmOverviewTopStartTask implements Subtask {

    @Override
    public String getName() {
        return "Alarm Overview Top Start";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context c) {
        log.info("Alarm Overview Top Start Task");
        AlarmPropertyManager alarmPropertyManager = BeanUtils.getBean(AlarmPropertyManager.class);
        // The configured number of hours sets the length of the window looking back from midnight.
        int intervalHour = alarmPropertyManager.getAlarmOverviewRefreshTopIntervalHour();
        OffsetDateTime nowTime = OffsetDateTime.now();
        ZoneOffset zoneOffset = nowTime.getOffset();
        // For example, run at 15:30 with offset +08:00 and an interval of 24, the end is 00:00
        // today at +08:00 and the start is 00:00 the previous day.
        OffsetDateTime nowStartDayTime = nowTime.toLocalDate().atStartOfDay(zoneOffset).toOffsetDateTime();
        OffsetDateTime startTime = nowStartDayTime.minusHours(intervalHour);
        // The values are stored as the ISO-8601 text of OffsetDateTime, which the later steps
        // parse back into a start/end pair.
        c.put(ContextKey.ALARM_EVENT_SELECT_START_TIME, String.valueOf(startTime));
        c.put(ContextKey.ALARM_EVENT_SELECT_END_TIME, String.valueOf(nowStartDayTime));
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
