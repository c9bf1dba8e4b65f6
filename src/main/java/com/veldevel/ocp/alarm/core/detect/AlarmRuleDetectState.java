/*
 * Tracks one alarm target's detection lifecycle through INACTIVE, PENDING and FIRING, driven by
 * repeated updateStatus calls that say whether the alarm matched at time now. Each match pushes
 * validUntil forward by resolveTimeout, and a match arriving at or after validUntil restarts
 * detection from INACTIVE. The manager then calls isResolved and needSending and stamps
 * lastSentAt, so these fields are state shared with the manager. Every time comparison truncates
 * to whole seconds, so instants within the same second count as equal.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
public class AlarmRuleDetectState {

    /**
     * Time a match must stay PENDING before it turns FIRING; zero skips PENDING entirely.
     */
    private final Duration duration;

    /**
     * Added to the time of each match to get validUntil, so it is how long the alarm survives
     * without a new match.
     */
    private final Duration resolveTimeout;

    private final String alarmType;

    private final AlarmDetectTarget target;

    private DetectState state;

    private OffsetDateTime activeAt;

    private OffsetDateTime firedAt;

    private OffsetDateTime resolvedAt;

    /**
     * Written by the manager after a send and compared with updateAt and resolvedAt to suppress
     * repeats.
     */
    private OffsetDateTime lastSentAt;
    /**
     * 告警最后一次更新的时间
     */
    private OffsetDateTime updateAt;
    /**
     * 告警有效时间，超过该时间后，该detectState状态置为inactive
     */
    private OffsetDateTime validUntil;
    /**
     * 是否曾经fired
     */
    private boolean fired = false;

    /**
     * Set only on first detection; later matches copy level, and labels when firing, into this
     * object rather than replacing it.
     */
    private OcpAlarm alarm;

    AlarmRuleDetectState(Duration duration, Duration resolveTimeout,
            String alarmType, AlarmDetectTarget target) {
        this.duration = duration;
        this.resolveTimeout = resolveTimeout;
        this.alarmType = alarmType;
        this.target = target;
        state = DetectState.INACTIVE;
    }

    public AlarmRuleDetectState updateStatus(OffsetDateTime now, OcpAlarm alarm, boolean isMatch) {
        log.debug("alarmType {} {}, isMatch {}", alarmType, alarm.getTarget(), isMatch);
        if (isMatch) {
            // 如果能查到告警表示该告警正在firing/pending
            return updateForMatch(now, alarm);
        } else {
            return updateForNotMatch(now);
        }
    }

    /**
     * 如果此时状态不是当前的状态（validUntil过了告警没续上，状态需要更新为INACTIVE），
     * 先更新一下State再更新状态
     */
    private AlarmRuleDetectState updateForMatch(OffsetDateTime now, OcpAlarm alarm) {
        // Checked before validUntil is refreshed, so a match at or after the old deadline counts
        // as a lapse and detection restarts. Example: resolveTimeout 120s, last match 10:00:00,
        // next match 10:02:00 reaches validUntil and goes through firstDetect again.
        if (validUntil != null
                && !now.truncatedTo(ChronoUnit.SECONDS).isBefore(validUntil.truncatedTo(ChronoUnit.SECONDS))) {
            setState(DetectState.INACTIVE);
        }
        setValidUntil(now.plus(resolveTimeout));
        setUpdateAt(now);
        switch (state) {
            case INACTIVE:
                return firstDetect(now, alarm);
            case PENDING:
                return checkPending(now, alarm);
            case FIRING:
                checkFiring(alarm);
                break;
            default:
                break;
        }
        return this;
    }

    /**
     * INACTIVE is left unchanged, and validUntil is not touched here, so the deadline from the
     * last match keeps running.
     */
    AlarmRuleDetectState updateForNotMatch(OffsetDateTime now) {
        // 没招到表示该告警可能已经是INACTIVE的了
        switch (state) {
            case PENDING:
                return skipPending(now);
            case FIRING:
                return firingToPending();
            default:
                break;
        }
        return this;
    }

    /**
     * INACTIVE to PENDING, or to FIRING when duration is zero
     */
    private AlarmRuleDetectState firstDetect(OffsetDateTime now, OcpAlarm alarm) {
        // Clearing resolvedAt and lastSentAt makes needSending treat this as a new episode with
        // nothing sent yet.
        setActiveAt(now);
        setResolvedAt(null);
        setLastSentAt(null);
        if (duration.isZero()) {
            // 如果没有设置duration，直接pending->firing
            setState(DetectState.FIRING);
            setFiredAt(now);
            setFired(true);
        } else {
            setState(DetectState.PENDING);
            setFiredAt(null);
        }
        // 首次检测时，会把alarm也更新了
        this.alarm = alarm;
        log.info("firstDetect, alarmType={}, target={}, currentState={}", alarmType, target, state);
        return this;
    }

    /**
     * PENDING to FIRING or stay PENDING
     */
    private AlarmRuleDetectState checkPending(OffsetDateTime now, OcpAlarm alarm) {
        if (activeAt == null) {
            // 实例没有保存该字段。在此处设置上，保证每次检测时都会有activeAt,
            setActiveAt(now);
        }
        // Fires once whole-second now reaches whole-second activeAt plus duration. Example:
        // activeAt 10:00:00.7 truncates to 10:00:00, duration 60s, so a match at 10:01:00.2 fires.
        if (!now.truncatedTo(ChronoUnit.SECONDS)
                .isBefore(activeAt.truncatedTo(ChronoUnit.SECONDS).plus(duration))) {
            // PENDING超过duration后变成firing
            setState(DetectState.FIRING);
            setFiredAt(now);
            setFired(true);
            log.info("checkPending, alarmType={}, target={}, currentState={}", alarmType, target, state);
        } else {
            // 除了更新匹配信息，更新resolveTimeout，不更新其它信息
            log.debug("checkPending, alarmType={}, target={}, currentState={}", alarmType, target, state);
        }
        // Only the level is copied; labels stay as first seen until the state fires.
        this.alarm.setLevel(alarm.getLevel());
        return this;
    }

    /**
     * just keep FIRING
     */
    private void checkFiring(OcpAlarm newAlarm) {
        this.alarm.labels(newAlarm.getLabels());
        this.alarm.setLevel(newAlarm.getLevel());
        setFired(true);
    }

    // FIRING to PENDING
    private AlarmRuleDetectState firingToPending() {
        setState(DetectState.PENDING);
        // With activeAt cleared, the next in-time match sets activeAt anew in checkPending, so the
        // full duration must pass again before firing.
        setActiveAt(null);
        return this;
    }

    // PENDING to INACTIVE
    private AlarmRuleDetectState skipPending(OffsetDateTime now) {
        setState(DetectState.INACTIVE);
        log.info("skipPending, alarmType={}, target={}, activeAt={}", alarmType, target, activeAt);
        setActiveAt(null);
        setResolvedAt(null);
        // resolvedAt is stamped only if this state had fired and the last validUntil has passed;
        // an episode that never fired drops to INACTIVE with no resolve to report.
        if (fired && !now.truncatedTo(ChronoUnit.SECONDS).isBefore(validUntil.truncatedTo(ChronoUnit.SECONDS))) {
            // if active -> firing -> pending. then skip pending, need set resolve
            setState(DetectState.INACTIVE);
            setResolvedAt(now);
            log.info("setResolve, alarmType={}, target={}, validUntil={}", alarmType, target, validUntil);
        }
        return this;
    }

    /**
     * Only INACTIVE can resolve, and it does once now reaches validUntil, whether or not
     * resolvedAt was set.
     */
    boolean isResolved(OffsetDateTime now) {
        if (DetectState.FIRING.equals(state) || DetectState.PENDING.equals(state)) {
            return false;
        }
        // 连续更新了resolveTimeout时间的告警，如果当前时间超过了validUntil，可以认为告警被关闭了
        return !now.truncatedTo(ChronoUnit.SECONDS).isBefore(validUntil.truncatedTo(ChronoUnit.SECONDS));
    }

    boolean needSending(OffsetDateTime now, boolean isMatched, int resendIntervalSeconds) {
        // The condition below reads as lastSentAt null OR (updated since last send AND interval
        // elapsed). Example: lastSentAt 10:00:00, interval 300, updateAt 10:04:00 gives false at
        // 10:04:59 and true at 10:05:00.
        if (isMatched && DetectState.FIRING.equals(state)) {
            // alarm在firing，需要发的条件是，如果没发过，或者（更新过（updateAt > lastSentAt） 并且 最后一次发送离当前已经超过发送时间间隔（lastSentAt不是null））
            return lastSentAt == null || updateAt.truncatedTo(ChronoUnit.SECONDS)
                    .isAfter(lastSentAt.truncatedTo(ChronoUnit.SECONDS))
                    && !now.truncatedTo(ChronoUnit.SECONDS).isBefore(
                            lastSentAt.truncatedTo(ChronoUnit.SECONDS).plusSeconds(resendIntervalSeconds));
        } else if (DetectState.INACTIVE.equals(state) && resolvedAt != null) {
            // resolvedAt不为null，lastSentAt为null或者lastSentAt在resolvedAt前发，（有一个fired，一个resolve就是有一次发送）
            fired = false;
            // A resolve is sent once: after lastSentAt is stamped at or after resolvedAt's second,
            // this is false. The fired flag is cleared above on every call in this branch, even
            // when nothing is sent.
            return lastSentAt == null
                    || resolvedAt.truncatedTo(ChronoUnit.SECONDS)
                            .isAfter(lastSentAt.truncatedTo(ChronoUnit.SECONDS));
        }
        return false;
    }
}
