/*
 * Runs one pass of alarm detection over every detector in the shared DetectorFactory. On the first
 * call it refreshes host alarm wrappers, alarm targets and the detector set. It then submits one
 * AlarmDetectMetricTask per unlocked detector to a shared thread pool and gathers their results
 * through a completion service. Results are collected one at a time, and when a wait times out or
 * the thread is interrupted, collection stops and every submitted future is cancelled. A pass is
 * skipped outright when the pool is saturated, and the counts of tried, successful detections and
 * alarms are logged at debug level.
 */
package com.veldevel.ocp.alarm.core.task;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.core.detect.AlarmDetectMetricResult;
import com.veldevel.ocp.alarm.core.detect.AlarmRuleDetector;
import com.veldevel.ocp.alarm.core.detect.DetectorConfig;
import com.veldevel.ocp.alarm.core.detect.DetectorFactory;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.common.meter.MeterUtils;
import com.veldevel.ocp.common.trace.TraceDecorator;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmDetectTask {

    private final OcpAlarmRuleService ocpAlarmRuleService;
    private final DetectorFactory detectorFactory;
    private final ThreadPoolTaskExecutor detectExecutor;

    /**
     * Bound for each single poll of the completion service, not for the whole collection loop;
     * with N submitted tasks the loop can wait up to N times 3000 ms.
     */
    private final long detectMetricTaskWaitTimeoutMillis = 3000L;

    // for build
    private final RunOnce runOnce;

    private final MeterRegistry meterRegistry;
    /**
     * Registered once here; processOnce feeds it through MeterUtils.time, so passes that return
     * early on a saturated pool are measured too.
     */
    private final DistributionSummary detectScheduleDuration;
    private final AlarmPropertyManager alarmPropertyManager;
    private final List<AlarmMergeService> alarmMergeServices;

    AlarmDetectTask(OcpAlarmRuleService ocpAlarmRuleService,
                    DetectorFactory detectorFactory,
                    ThreadPoolTaskExecutor alarmDetectMetricExecutor,
                    MeterRegistry meterRegistry,
                    HostAlarmWrapperService hostAlarmWrapperService,
                    AlarmTargetService alarmTargetService,
                    AlarmPropertyManager alarmPropertyManager,
                    List<AlarmMergeService> alarmMergeServices) {
        this.ocpAlarmRuleService = ocpAlarmRuleService;
        this.detectorFactory = detectorFactory;
        this.detectExecutor = alarmDetectMetricExecutor;
        this.meterRegistry = meterRegistry;
        this.detectScheduleDuration = DistributionSummary.builder("ocp_alarm_detect_schedule_duration")
                .description("Alarm detect main schedule duration")
                .baseUnit("ms")
                .register(meterRegistry);
        this.alarmPropertyManager = alarmPropertyManager;
        // A null list is replaced by an empty one, so every AlarmDetectMetricTask receives a
        // non-null list of merge services.
        this.alarmMergeServices = alarmMergeServices != null ? alarmMergeServices : new ArrayList<>();

        // for first build
        this.runOnce = new RunOnce(() -> {
            // The one-time build runs in this order on the first detect call, not in the
            // constructor: host alarm wrappers, then alarm targets, then the detector factory from
            // listForDetect rules.
            log.info("refresh host alarm wrapper");
            hostAlarmWrapperService.refresh();
            log.info("refresh alarm target");
            alarmTargetService.refresh();
            legacyRefreshDetectorFactory();
        });

        log.info("AlarmDetectTask created");
    }

    /**
     * used for distributed task.
     *
     * @param shouldStop AtomicBoolean
     */
    public void processOnce(AtomicBoolean shouldStop) {
        // The stop flag is passed straight through to detect, which checks it only while
        // dispatching tasks.
        MeterUtils.time(detectScheduleDuration, () -> detect(shouldStop));

    }


    /**
     * Runs its task at most once across threads: compareAndSet lets exactly one caller claim it.
     * The flag is set before the task runs, so a task that throws is not run again, and concurrent
     * callers return at once without waiting for it to finish.
     */
    static class RunOnce {

        private final AtomicBoolean done = new AtomicBoolean();
        private final Runnable task;

        RunOnce(Runnable task) {
            this.task = task;
        }

        public void run() {
            // Cheap read that skips the compareAndSet once the task has been claimed.
            if (done.get()) {
                return;
            }
            if (done.compareAndSet(false, true)) {
                task.run();
            }
        }

    }

    /**
     * Refresh all detectors with the rules for local detect.
     */
    public void refreshDetectorFactory() {
        // Differs from legacyRefreshDetectorFactory only in using listForLocalDetect; both keep
        // rules passing isDetectedByOcpServer and wrap each in a DetectorConfig before handing the
        // whole list to the factory.
        List<OcpAlarmRule> alarmRuleList =
                ocpAlarmRuleService.listForLocalDetect(Locale.getDefault(), OcpAlarmRuleService::isDetectedByOcpServer);
        detectorFactory.refresh(alarmRuleList.stream().map(DetectorConfig::new).collect(Collectors.toList()));
    }

    /**
     * Refresh all detectors with the rules for detect.
     */
    public void legacyRefreshDetectorFactory() {
        List<OcpAlarmRule> alarmRuleList =
                ocpAlarmRuleService.listForDetect(Locale.getDefault(), OcpAlarmRuleService::isDetectedByOcpServer);
        detectorFactory.refresh(alarmRuleList.stream().map(DetectorConfig::new).collect(Collectors.toList()));
    }

    /**
     * Detect state of all metrics.
     *
     * @param shouldStop stop dispatching detect tasks when set
     */
    public void detect(AtomicBoolean shouldStop) {
        // Performing the build first means the detector list read below already reflects the
        // refreshed rules on the first pass.
        runOnce.run();
        log.info("alarm detect start");

        List<AlarmRuleDetector> detectors = detectorFactory.listProducts();

        int detectorsCount = detectors.size();
        int tryDetectCount = 0;
        int detectSuccessCount = 0;
        int detectAlarmTargetCount = 0;
        int alarmCount = 0;

        // A pass is skipped only when every allowed thread is busy and the queue is more than 80%
        // full; with capacity 1000, a queue size of 801 skips and 800 does not.
        if (detectExecutor.getActiveCount() >= detectExecutor.getMaxPoolSize()) {
            if (detectExecutor.getQueueSize() > detectExecutor.getQueueCapacity() * 0.80) {
                log.warn(
                        "Alarm thread pool reach maximum load, maxSize={}, activeSize={}, queueCapacity={}, queueSize={}",
                        detectExecutor.getMaxPoolSize(),
                        detectExecutor.getActiveCount(),
                        detectExecutor.getQueueCapacity(),
                        detectExecutor.getQueueSize());
                return;
            }
        }
        // A queue private to this pass, so the polls below only see futures from tasks submitted
        // here, not other work on the shared executor.
        LinkedBlockingQueue<Future<AlarmDetectMetricResult>> completionQueue = new LinkedBlockingQueue<>();
        // support callback when task is done
        // the future return is ready no matter success or failure
        CompletionService<AlarmDetectMetricResult> cs = new ExecutorCompletionService<>(detectExecutor, completionQueue);
        // Kept so that the finally block can cancel every submitted task, finished or not.
        List<Future<AlarmDetectMetricResult>> futures = new ArrayList<>();
        // dispatch detect task until done
        Set<String> autoResolvedAlarmTypes = new HashSet<>(Arrays.asList(
                alarmPropertyManager.getAutoResolvedAlarmTypes().split(",")));
        // The auto-resolved type set above is split on commas without trimming, so "a, b" yields
        // "a" and " b". Dispatch stops at the first check that finds shouldStop set; locked
        // detectors are skipped and do not count toward tryDetectCount.
        for (AlarmRuleDetector detector : detectors) {
            if (shouldStop.get()) {
                break;
            }
            if (detector.getLocked().get()) {
                continue;
            }
            futures.add(cs.submit(new TraceDecorator().decorate(
                    new AlarmDetectMetricTask(detector, meterRegistry, autoResolvedAlarmTypes, alarmMergeServices))));
            tryDetectCount++;
        }
        // find done task one by one
        try {
            // One poll per submitted task; a future is handed back once its task ends, whether it
            // succeeded or threw.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    Future<AlarmDetectMetricResult> resultFuture =
                            cs.poll(detectMetricTaskWaitTimeoutMillis, TimeUnit.MILLISECONDS);
                    // Null means no task finished within the 3000 ms window; the remaining tasks
                    // are abandoned and then cancelled in finally.
                    if (resultFuture == null) {
                        log.warn("Specified waiting time elapses before detect return.");
                        break;
                    }
                    // InterruptedException NOT occur here because poll() will throw it instead of blocking
                    AlarmDetectMetricResult result = resultFuture.get();
                    // get() on a polled future returns at once; a task that threw surfaces as
                    // ExecutionException and is caught below, so the other results still count.
                    // For example, two detected results with 2 and 3 alarms give alarmCount 5 and
                    // detectSuccessCount 2.
                    if (result != null && result.isDetected()) {
                        alarmCount += result.getAlarms().size();
                        detectAlarmTargetCount += result.getAlarms().size();
                        detectSuccessCount++;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can still see it, then stops
                    // collecting.
                    Thread.currentThread().interrupt();
                    log.warn("Detect result collection interrupted.", e);
                    break;
                } catch (Exception e) {
                    log.error("Detect task failed.", e);
                }
            }
        } finally {
            // Cancelling with interruption stops tasks still queued or running after a timeout or
            // interrupt; it has no effect on futures that are already done.
            futures.forEach(f -> f.cancel(true));
            completionQueue.clear();
        }

        // The summary is logged only when at least one detector reported a detection.
        if (detectSuccessCount > 0) {
            log.debug(
                    "Alarm detect done, detectors={}, tryDetect={}, detectOk={}, alarmTargetCount={}, alarmCount={}",
                    detectorsCount, tryDetectCount, detectSuccessCount, detectAlarmTargetCount, alarmCount);
        }
    }

}
