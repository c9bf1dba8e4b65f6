package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

/**
 * State of one alarm rule target during detection: not alarming, matched but waiting for the
 * rule's duration, or firing. Each state maps to the alarm status sent to the alarm service.
 */
public enum DetectState {

    /**
     * Not matched, or resolved: an alarm sent in this state closes the active event.
     */
    INACTIVE(OcpAlarmStatus.INACTIVE),

    /**
     * Matched, but not yet for the rule's duration; no event exists for it yet.
     */
    PENDING(OcpAlarmStatus.INACTIVE),

    /**
     * Matched for at least the rule's duration: the event is active.
     */
    FIRING(OcpAlarmStatus.ACTIVE);

    private final OcpAlarmStatus status;

    DetectState(OcpAlarmStatus status) {
        this.status = status;
    }

    public OcpAlarmStatus getStatus() {
        return status;
    }
}
