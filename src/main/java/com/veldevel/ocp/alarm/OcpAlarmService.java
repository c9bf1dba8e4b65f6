/*
 * Declares how alarm events are created, how timed-out alarms are resolved in bulk or by id, how
 * statuses are updated by id, and how current and history alarms after a given time are listed.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Raising, resolving and listing alarm events.
 */
public interface OcpAlarmService {

    OcpAlarm create(OcpAlarm dto);

    int resolveByTimeout();

    int resolveTimeoutAlarmIds(List<Long> alarmIds);

    int batchUpdateStatus(List<Long> ids, OcpAlarmStatus status);

    List<OcpAlarm> listCurrentAfter(OffsetDateTime from);

    List<OcpAlarm> listHistoryAfter(OffsetDateTime from);

    List<OcpAlarm> getByAlarmIds(List<Long> alarmIds);
}
