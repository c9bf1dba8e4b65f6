/*
 * Keeps one AlarmRuleDetectState per target-and-level key for a single alarm rule, creating each
 * lazily the first time its key is seen, with a pending duration chosen by level. updateStatus
 * feeds match results into those states; listNeedSending and listResolvedTargets then query them,
 * grouping keys by target string so each target yields at most one send and is resolved only when
 * all its stored levels are. Sending stamps lastSentAt on the chosen states, so these queries
 * change state as well as read it.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

@Slf4j
public class AlarmRuleDetectStateManager implements IDetectStateManager {

    private String alarmType;

    private Duration resolveTimeout;

    /**
     * Keyed by target plus level, so one target string can own several states, one per alarm
     * level.
     */
    private Map<AlarmDetectTarget, AlarmRuleDetectState> target2AlarmRuleDetectState;

    /**
     * Pending duration per alarm level; levels absent here fall back to defaultDuration.
     */
    private Map<Integer, Duration> durations;

    private Duration defaultDuration;

    AlarmRuleDetectStateManager(OcpAlarmRule alarmRule) {
        durations = new HashMap<>();
        for (OcpAlarmDetectRule detectRule : alarmRule.getAlarmDetectRules()) {
            // For duplicate levels the last rule's duration wins.
            durations.put(detectRule.getLevel(), Duration.ofSeconds(detectRule.getDurationSeconds()));
        }
        this.alarmType = alarmRule.getAlarmType();
        // resolveTimeout and the default duration come from the first detect rule only, so the
        // rule list must be non-empty or get(0) throws.
        this.resolveTimeout = Duration.ofSeconds(alarmRule.getAlarmDetectRules().get(0).getResolveTimeoutSeconds());
        this.defaultDuration = Duration.ofSeconds(alarmRule.getAlarmDetectRules().get(0).getDurationSeconds());
        this.target2AlarmRuleDetectState = new HashMap<>();
    }

    AlarmRuleDetectStateManager(String alarmType, Map<Integer, Duration> durations, Duration defaultDuration,
            Duration resolveTimeout) {
        this.alarmType = alarmType;
        this.durations = durations;
        this.defaultDuration = defaultDuration;
        this.resolveTimeout = resolveTimeout;
        this.target2AlarmRuleDetectState = new HashMap<>();
        log.info("AlarmRuleDetectStateManager construct done, alarmType={}, durations={}, resolveTimeout={}",
                alarmType, durations, resolveTimeout);
    }

    @Override
    public AlarmRuleDetectState updateStatus(OffsetDateTime now, OcpAlarm alarm, boolean isMatch) {
        String alarmTarget = alarm.getTarget();
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // empty, before any state is created.
        Validate.notEmpty(alarmTarget, "alarmTarget is null or empty");
        // The key combines target and level, so the same target at a new level updates a different
        // state.
        AlarmRuleDetectState ruleDetectState = getByTarget(now, AlarmDetectTarget.builder().target(alarmTarget).level(alarm.getLevel()).build());
        return ruleDetectState.updateStatus(now, alarm, isMatch);
    }

    @Override
    public List<AlarmRuleDetectState> listNeedSending(OffsetDateTime now, Set<AlarmDetectTarget> matchedTargets, int resendIntervalSeconds) {
        List<AlarmRuleDetectState> allSendingStats = new LinkedList<>();
        // Grouping by target string means each target contributes at most one state to the result,
        // however many levels matched.
        Map<String, List<AlarmDetectTarget>> targetsByTarget =
            matchedTargets.stream().collect(Collectors.groupingBy(t -> t.getTarget()));
        for (String target : targetsByTarget.keySet()) {
            List<AlarmDetectTarget> targets = targetsByTarget.get(target);
            AlarmRuleDetectState stat = needSendingOfSameTarget(now, target, new HashSet<>(targets), resendIntervalSeconds);
            if (stat != null) {
                allSendingStats.add(stat);
            }
        }
        return allSendingStats;
    }

    private AlarmRuleDetectState needSendingOfSameTarget(OffsetDateTime now, String target,
            Set<AlarmDetectTarget> matchedTargets, int resendIntervalSeconds) {
        // 如果同对象的各级别告警同时需要发送，需要把状态都设置为最高级别告警的状态
        List<AlarmRuleDetectState> needSendingStats = new LinkedList<>();
        for (AlarmDetectTarget matchedTarget : matchedTargets) {
            AlarmRuleDetectState detectState = getByTarget(now, matchedTarget);
            // isMatched is true for each element, since each is drawn from the same set it is
            // checked against.
            if (detectState.needSending(now, matchedTargets.contains(matchedTarget), resendIntervalSeconds)) {
                // Stamped before choosing which state to return, so every level that qualified
                // counts as sent, not only the one returned.
                detectState.setLastSentAt(now);
                needSendingStats.add(detectState);
            }
        }

        if (!CollectionUtils.isEmpty(needSendingStats)) {
            // Also stamps FIRING states of this target outside the matched set, so the resend
            // interval restarts for all its levels together.
            setFiringDetectStatLastSentAt(now, target);
        }
        return getHighestLevelStates(needSendingStats);
    }

    private void setFiringDetectStatLastSentAt(OffsetDateTime now, String target) {
        for (AlarmDetectTarget item : target2AlarmRuleDetectState.keySet()) {
            if (target.equals(item.getTarget()) && DetectState.FIRING.equals(
                target2AlarmRuleDetectState.get(item).getState())) {
                target2AlarmRuleDetectState.get(item).setLastSentAt(now);
            }
        }
    }

    @VisibleForTesting
    AlarmRuleDetectState getHighestLevelStates(List<AlarmRuleDetectState> needSending) {
        if (CollectionUtils.isEmpty(needSending)) {
            return null;
        }

        // Sorts the given list in place by ascending level number and returns the first; levels 3
        // and 1 give the level 1 state.
        Collections.sort(needSending, Comparator.comparing(o -> o.getTarget().getLevel()));
        return needSending.get(0);
    }

    @Override
    public Set<String> listResolvedTargets(OffsetDateTime now, Set<AlarmDetectTarget> detectedTargets) {
        List<AlarmRuleDetectState> targetStats = new LinkedList<>();
        // Only target strings are compared, so every stored level of a detected target is checked,
        // including levels absent from detectedTargets.
        Set<String> targets = detectedTargets.stream().map(t -> t.getTarget()).collect(Collectors.toSet());
        for (AlarmDetectTarget item : target2AlarmRuleDetectState.keySet()) {
            if (targets.contains(item.getTarget())) {
                targetStats.add(target2AlarmRuleDetectState.get(item));
            }
        }

        Map<String, List<AlarmRuleDetectState>> groupByTarget =
            targetStats.stream().collect(Collectors.groupingBy(t -> t.getTarget().getTarget()));

        Set<String> resolvedTargets = new HashSet<>();
        for (String target : groupByTarget.keySet()) {
            if (canBeResolved(now, groupByTarget.get(target)))
                resolvedTargets.add(target);
        }
        return resolvedTargets;
    }

    public Boolean canBeResolved(OffsetDateTime now, List<AlarmRuleDetectState> states) {
        // allMatch is true for an empty list, though each group built above holds at least one
        // state.
        return states.stream().allMatch(t -> t.isResolved(now));
    }

    @Override
    public int markTargetsAsNotMatch(OffsetDateTime now, Set<AlarmDetectTarget> targets) {
        log.debug("alarmType {} targets {}, to be marked as not match", alarmType, targets);
        int markCount = 0;
        for (AlarmDetectTarget target : targets) {
            // An unseen target gets a new INACTIVE state here, which is then skipped but stays in
            // the map.
            AlarmRuleDetectState ruleDetectState = getByTarget(now, target);
            if (!DetectState.INACTIVE.equals(ruleDetectState.getState())) {
                log.debug("alarmType {} target {} not matched, update for not match", alarmType, target);
                ruleDetectState.updateForNotMatch(now);
                markCount++;
            }
        }
        if (markCount > 0) {
            log.debug("alarmType {} targets.size {} was marked as not match", alarmType, targets.size());
        }
        return markCount;
    }

    private AlarmRuleDetectState getByTarget(OffsetDateTime now, AlarmDetectTarget target) {
        return target2AlarmRuleDetectState.computeIfAbsent(target,
            t -> {
                Duration duration = durations.containsKey(target.getLevel()) ? durations.get(target.getLevel()) : defaultDuration;
                AlarmRuleDetectState detectState = new AlarmRuleDetectState(duration, resolveTimeout, alarmType, target);
                // validUntil starts at creation time, so a never-matched state already counts as
                // resolved, and its first match finds validUntil reached and starts from INACTIVE.
                detectState.setValidUntil(now);
                return detectState;
            });
    }
}
