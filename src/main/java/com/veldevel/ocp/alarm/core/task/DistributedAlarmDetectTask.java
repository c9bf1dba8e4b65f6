/*
 * Spring component that builds one AlarmDetectTask after injection and offers single-pass
 * detection and detector refresh to its callers. Detection always runs with a stop flag that is
 * never set, so each pass dispatches every unlocked detector. Failures are logged and swallowed so
 * repeated calls keep working.
 */
package com.veldevel.ocp.alarm.core.task;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.core.detect.DetectorFactory;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class DistributedAlarmDetectTask {

    @Autowired
    private OcpAlarmRuleService ocpAlarmRuleService;

    @Autowired
    private DetectorFactory detectorFactory;

    @Autowired
    @Qualifier("alarmDetectMetricExecutor")
    private ThreadPoolTaskExecutor alarmDetectMetricExecutor;

    @Autowired
    private MeterRegistry meterRegistry;

    @Autowired
    private HostAlarmWrapperService hostAlarmWrapperService;

    @Autowired
    private AlarmTargetService alarmTargetService;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    @Autowired
    private List<AlarmMergeService> alarmMergeServices;

    private AlarmDetectTask alarmDetectTask;

    /**
     * Never set to true in this class, so dispatch is never cut short.
     */
    private final AtomicBoolean noStop = new AtomicBoolean(false);

    /**
     * Runs after field injection, so every collaborator is set; calling the methods below before
     * this point would hit a null alarmDetectTask.
     */
    @PostConstruct
    public void createAlarmDetectTask() {
        alarmDetectTask = new AlarmDetectTask(ocpAlarmRuleService, detectorFactory,
                alarmDetectMetricExecutor, meterRegistry, hostAlarmWrapperService, alarmTargetService,
                alarmPropertyManager, alarmMergeServices);
    }

    public void alarmDetectOnce() {
        try {
            // Catching Throwable also swallows Errors, so a single failed pass does not stop later
            // calls.
            alarmDetectTask.processOnce(noStop);
        } catch (Throwable t) {
            // do NOT stop scheduling task on failure
            log.warn("Detect alarm failed.", t);
        }
    }

    public void refreshDetectorFactory() {
        // Reloads detectors from listForDetect rules only; it does not repeat the host wrapper and
        // target refresh of the one-time build.
        alarmDetectTask.legacyRefreshDetectorFactory();
    }

}
