/*
 * Runs one cleanup pass over expired alarm data through the alarm inspect service. It archives
 * filters, event history and events, deletes event snapshots, then archives notifications, event
 * records and event notifications. Nothing is caught, so an exception in one call skips the calls
 * after it. Rollback returns null and cancel does nothing.
 */
package com.veldevel.ocp.alarm.task;

import com.veldevel.ocp.alarm.service.OcpAlarmInspectService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

public class ArchiveAlarmHistoryDataTask implements Subtask {

    @Override
    public String getName() {
        return "Archive alarm history data";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        OcpAlarmInspectService alarmInspectService = BeanUtils.getBean(OcpAlarmInspectService.class);
        // These calls run strictly in order and share no data here; each acts on its own kind of
        // expired record.
        alarmInspectService.archiveExpiredFilters();
        alarmInspectService.archiveExpiredEventHistory();
        alarmInspectService.archiveExpiredEvents();
        alarmInspectService.deleteExpiredEventSnapshot();
        alarmInspectService.archiveExpiredNotifications();
        alarmInspectService.archiveExpiredEventRecord();
        alarmInspectService.archiveExpiredEventNotification();
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return null;
    }
}
