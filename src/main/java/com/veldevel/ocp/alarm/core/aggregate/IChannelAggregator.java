package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.time.OffsetDateTime;
import java.util.List;

/**
 * Turns the alarms seen for one channel into notifications. Stateful: aggregate() reports what is
 * due now, markSentSuccess() records what was handed on, so the next aggregate() does not repeat it.
 */
public interface IChannelAggregator {

    Long getChannelId();

    OffsetDateTime getVersionTime();

    List<GroupAggregateResult> aggregate(OffsetDateTime now, List<OcpAlarm> newAlarms);

    void markSentSuccess(OffsetDateTime now, List<GroupAggregateResult> results);
}
