package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;

/**
 * Event snapshots of alarms.
 */
public interface OcpAlarmSnapshotService {

    /**
     * Whether a snapshot should be collected for the alarm.
     */
    Boolean isAlarmNeedCollectSnapshot(OcpAlarm alarm);
}
