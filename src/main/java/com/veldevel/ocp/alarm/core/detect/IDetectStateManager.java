package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

/**
 * Keeps per-target detection state between rounds. Every method takes the current time from the
 * caller, and listNeedSending returns at most limit states per batch.
 */
public interface IDetectStateManager {
    /**
     * @param now                  current timestamp
     * @param alarm                the detected alarm
     * @param matchTimesThresholds whether the metric value matches the alarm condition or not
     * @return new state of the detect target
     */
    AlarmRuleDetectState updateStatus(OffsetDateTime now, OcpAlarm alarm, boolean matchTimesThresholds);

    /**
     * @param now     current timestamp
     * @param targets targets which need to send alarm
     * @param limit   limit of returned alarm targets in one batch
     */
    List<AlarmRuleDetectState> listNeedSending(OffsetDateTime now, Set<AlarmDetectTarget> targets, int limit);

    /**
     * @param now     current timestamp
     * @param targets targets which need to set as resolved
     */
    Set<String> listResolvedTargets(OffsetDateTime now, Set<AlarmDetectTarget> targets);

    /**
     * @param now     current timestamp
     * @param targets targets which need to mark as not match
     */
    int markTargetsAsNotMatch(OffsetDateTime now, Set<AlarmDetectTarget> targets);
}
