/*
 * Runs one detection pass for a single alarm rule, then resolves alarms that no longer apply. call
 * skips the pass when the detector's lock flag shows a run already in progress. doCall times the
 * pass per alarm type, takes one snapshot time, detects, and records the fire delay for active
 * alarms. It then creates every returned alarm and runs resolution. Resolution, throttled to once
 * per ten seconds per detector, loads up to 3000 active alarms of the type. It gathers ids to
 * resolve from the expiry, target, auto-resolve and merge-service rules, then resolves them in one
 * call.
 */
package com.veldevel.ocp.alarm.core.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.core.detect.AlarmDetectMetricResult;
import com.veldevel.ocp.alarm.core.detect.AlarmDetectTarget;
import com.veldevel.ocp.alarm.core.detect.AlarmRuleDetector;
import com.veldevel.ocp.alarm.helper.AlarmTargetHelper;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.OcpAlarmSearchService;
import com.veldevel.ocp.common.meter.DistributionSummaryGroup;
import com.veldevel.ocp.core.util.BeanUtils;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

@Slf4j
public class AlarmDetectMetricTask implements Callable<AlarmDetectMetricResult> {

    private final AlarmRuleDetector detector;

    private final DistributionSummaryGroup detectDuration;

    private final DistributionSummaryGroup alarmDelayDuration;

    private final Set<String> autoResolvedAlarmTypes;

    private final List<AlarmMergeService> alarmMergeServices;

    public AlarmDetectMetricTask(AlarmRuleDetector detector, MeterRegistry meterRegistry, Set<String> autoResolvedAlarmTypes, List<AlarmMergeService> alarmMergeServices) {
        this.detector = detector;
        this.detectDuration = DistributionSummaryGroup.builder("ocp_alarm_detect_duration")
                .description("Alarm detect for certain type duration")
                .baseUnits("ms")
                .labelNames("type")
                .build(meterRegistry);
        this.alarmDelayDuration = DistributionSummaryGroup.builder("ocp_alarm_delay_duration")
                .description("Alarm detected delay duration")
                .baseUnits("ms")
                .labelNames("alarm_type")
                .build(meterRegistry);
        this.autoResolvedAlarmTypes = autoResolvedAlarmTypes;
        // A null argument becomes an empty list, so later loops over this field need no null
        // check.
        this.alarmMergeServices = alarmMergeServices != null ? alarmMergeServices : new ArrayList<>();
    }

    @Override
    public AlarmDetectMetricResult call() {
        // A run already holding the flag makes this call return a not-detected result at once
        // instead of waiting.
        if (detector.getLocked().get()) {
            AlarmDetectMetricResult result = new AlarmDetectMetricResult(detector.getAlarmType());
            result.setDetected(false);
            return result;
        }

        try {
            detector.getLocked().set(true);
            return doCall();
        } finally {
            // Cleared in finally, so an error thrown from doCall cannot leave the detector locked.
            detector.getLocked().set(false);
        }
    }

    public AlarmDetectMetricResult doCall() {
        // Any exception from detection or resolution is logged and swallowed, so the timer still
        // records. The returned result is whatever was set before the failure, which is null if
        // detect itself threw.
        return detectDuration.time(detector.getAlarmType(), () -> {
            AlarmDetectMetricResult detectResult = null;
            try {
                OffsetDateTime now = OffsetDateTime.now(); // snapshot time for detect
                detectResult = detector.detect(now);

                OcpAlarmService ocpAlarmService = BeanUtils.getBean(OcpAlarmService.class);
                for (OcpAlarm alarm : detectResult.getAlarms()) {
                    // Only active alarms feed the delay metric, but every alarm, active or not, is
                    // still created.
                    if (OcpAlarmStatus.ACTIVE.equals(alarm.getStatus())) {
                        alarmDelayStat(alarm);
                    } else {
                        log.info("alarm {}, target {} is not Active", alarm.getAlarmType(), alarm.getTarget());
                    }

                    ocpAlarmService.create(alarm);
                }
                // Resolution runs after creation and uses the same snapshot time.
                resolvedAlarm(now, detectResult, detector.getOcpAlarmRule().getResolveTimeoutSeconds());
            } catch (Exception e) {
                log.error("detect failed, alarmType={}", detector.getAlarmType(), e);
            }
            return detectResult;
        });
    }

    private void alarmDelayStat(final OcpAlarm alarm) {
        // Delay is fire time minus active time in whole epoch seconds, times 1000. For example,
        // active at 10:00:05 and fired at 10:00:12 gives 7000 ms; sub-second parts are dropped.
        if (alarm.getActiveAt() == null || alarm.getFireAt() == null) {
            return;
        }
        alarmDelayDuration.duration(alarm.getAlarmType(),
                (alarm.getFireAt().toEpochSecond() - alarm.getActiveAt().toEpochSecond()) * 1000);
    }


    @VisibleForTesting
    void resolvedAlarm(OffsetDateTime now, AlarmDetectMetricResult detectResult,
            Integer resolveTimeoutSeconds) {
        // Skips the pass when lastResolveAt plus ten seconds is still after now. With the last
        // pass at 12:00:00, a call at 12:00:09 is skipped and one at 12:00:10 proceeds.
        if (detector.getLastResolveAt().plusSeconds(10).isAfter(now)) {
            return;
        }

        // The stamp is set before the search, so a failure later in this method still counts
        // toward the ten-second window.
        detector.setLastResolveAt(now);
        OcpAlarmService ocpAlarmService = BeanUtils.getBean(OcpAlarmService.class);
        OcpAlarmSearchService ocpAlarmSearchService = BeanUtils.getBean(OcpAlarmSearchService.class);
        // Only the first page, at most 3000 active alarms of this type, is considered.
        List<OcpAlarm> activeAlarms = ocpAlarmSearchService
                .searchActivedAlarms(EventSearchCondition.builder().alarmType(detector.getAlarmType()).build(),
                        Pageable.ofSize(3000))
                .toList();

        Set<Long> resolvedAlarmIds = new HashSet<>();
        // Keys of every target the rule currently covers, flattened into one set for the coverage
        // test below.
        Set<String> ruleTargetKeys = detector.getOcpAlarmRule().getDetectRuleAlarmTargets().stream()
                .map(AlarmTargetHelper::getAlarmTargetKeys)
                .flatMap(Collection::stream).collect(Collectors.toSet());

        // Targets that detection evaluated but did not match, reduced to target strings so they
        // compare directly with alarm.getTarget().
        Set<String> noMatchedTargets = Sets.difference(detectResult.getAlarmTargets(), detectResult.getAlarmMatchedTargets()).stream()
                .map(AlarmDetectTarget::getTarget).collect(Collectors.toSet());

        for (OcpAlarm alarm : activeAlarms) {
            // Expired means the same alarm type and updatedAt plus the timeout, truncated to
            // seconds, is before now. For example, updated at 12:00:00.7 with a 60 s timeout gives
            // 12:01:00, which counts as expired at 12:01:00.1.
            boolean expired = alarm.getAlarmType().equals(detectResult.getAlarmType()) &&
                    alarm.getUpdatedAt().plusSeconds(resolveTimeoutSeconds).truncatedTo(ChronoUnit.SECONDS)
                            .isBefore(now);
            // Only expired alarms created from this rule's template are considered for resolution.
            if (expired && detector.getOcpAlarmRule().getAlarmTemplateId().equals(alarm.getAlarmTemplateId())) {
                // Merge-managed expired alarms skip every target test below and are resolved only
                // if the rule auto-resolves.
                if (shouldResolveByMergeStrategy(alarm)) {
                    if (!detector.getOcpAlarmRule().isAutoResolved()) {
                        continue;
                    }
                    resolvedAlarmIds.add(alarm.getId());
                    continue;
                }
                AlarmTarget target = AlarmTargetHelper.buildAlarmTarget(alarm.getAppType(), alarm.getScope(),
                        alarm.getLabels());
                Set<String> alarmTargetKeys = new HashSet<>(AlarmTargetHelper.getAlarmTargetKeys(target));
                // Alarms of a rule that does not auto-resolve are never resolved by the checks
                // below, although their target keys have already been built.
                if (!detector.getOcpAlarmRule().isAutoResolved()) {
                    continue;
                }
                // The intersection size equals the alarm's key count only when every alarm key is
                // in the rule set. For example, alarm keys {a,b} against rule keys {a} give 1,
                // which differs from 2, so the alarm is resolved.
                if (!AlarmTargetHelper.isContainsAlarmTargets(alarm.getAppType(), alarm.getScope()) ||
                        Sets.intersection(ruleTargetKeys, alarmTargetKeys).size() != alarmTargetKeys.size()) {
                    // not a multi-target alarm, or its targets are no longer all covered by the rule targets
                    resolvedAlarmIds.add(alarm.getId());
                }
                // Types configured as auto-resolved are resolved on expiry whatever their targets.
                if (autoResolvedAlarmTypes.contains(alarm.getAlarmType())) {
                    resolvedAlarmIds.add(alarm.getId());
                }
                // Also resolved when the alarm's target was evaluated without a match, or when the
                // detector reported that target as resolved.
                if (noMatchedTargets.contains(alarm.getTarget())
                        || detectResult.getResolvedAlarmTargets().contains(alarm.getTarget())) {
                    resolvedAlarmIds.add(alarm.getId());
                }
            }
        }
        // Merge services that manage this type may add obsolete ids from the whole active list,
        // independent of expiry, template and the auto-resolve flag.
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (mergeService.supportsManage(detector.getAlarmType())) {
                List<Long> obsoleteIds = mergeService.resolveObsoleteAlarms(activeAlarms);
                resolvedAlarmIds.addAll(obsoleteIds);
            }
        }
        // The set drops duplicates when several checks pick the same alarm, and the resolve call
        // is skipped when nothing qualifies.
        if (!CollectionUtils.isEmpty(resolvedAlarmIds)) {
            log.info("resolvedSource={}, alarmIds {} will be resolved.", "detectMetricTask", resolvedAlarmIds);
            ocpAlarmService.resolveTimeoutAlarmIds(new ArrayList<>(resolvedAlarmIds));
        }
    }

    /**
     * True when any merge service that manages the alarm's type says the expired alarm should be
     * resolved; false when there are no services or none agree.
     */
    private boolean shouldResolveByMergeStrategy(OcpAlarm alarm) {
        if (CollectionUtils.isEmpty(alarmMergeServices)) {
            return false;
        }
        for (AlarmMergeService mergeService : alarmMergeServices) {
            if (mergeService.supportsManage(alarm.getAlarmType())) {
                if (mergeService.shouldResolveExpiredAlarm(alarm)) {
                    return true;
                }
            }
        }
        return false;
    }
}
