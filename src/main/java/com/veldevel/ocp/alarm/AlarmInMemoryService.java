package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

/**
 * Buffers alarms in memory and turns them into notifications without the metadb.
 */
public interface AlarmInMemoryService {

    /**
     * Returns the notifications built from the buffered alarms and empties the buffer.
     */
    List<OcpNotification> getAndTruncateNotificationList();
}
