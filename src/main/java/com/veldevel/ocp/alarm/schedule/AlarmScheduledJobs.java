/*
 * Registers the alarm subsystem's periodic maintenance jobs with Spring scheduling. Each job is a
 * thin call into a service that refreshes cached state, runs alarm detection, or cleans stored
 * data. The jobs share no state here beyond the injected services, and none calls another.
 * Intervals come from properties read in seconds, with defaults in the placeholders, and all but
 * one job start 60 seconds after startup. On shutdown the alarm task manager is told to exit.
 */
package com.veldevel.ocp.alarm.schedule;

import com.veldevel.ocp.alarm.AlarmOverviewInnerService;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.core.aggregate.AggregatorFactory;
import com.veldevel.ocp.alarm.core.notification.NotificationSender;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.core.task.DistributedAlarmDetectTask;
import com.veldevel.ocp.alarm.service.AlarmInMemoryServiceImpl;
import com.veldevel.ocp.alarm.service.AlarmSummaryServiceImpl;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.alarm.service.OcpAlarmInspectService;
import com.veldevel.ocp.alarm.service.OcpAlarmSearchService;
import com.veldevel.ocp.alarm.service.OcpAlarmServiceImpl;
import com.veldevel.ocp.alarm.service.OcpReceiverAddrService;
import com.veldevel.ocp.alarm.utils.task.AlarmTaskManager;

import jakarta.annotation.PreDestroy;

import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Slf4j
@Configuration
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmScheduledJobs {

    @Autowired
    private GlobalSilencer globalSilencer;
    @Autowired
    private AggregatorFactory aggregatorFactory;
    @Autowired
    private HostAlarmWrapperService hostAlarmWrapperService;
    @Autowired
    private OcpAlarmSearchService ocpAlarmSearchService;
    @Autowired
    private AlarmTargetService alarmTargetService;
    @Autowired
    private AlarmInMemoryServiceImpl alarmInMemoryServiceImpl;
    @Autowired
    private OcpAlarmServiceImpl ocpAlarmService;
    @Autowired
    private AlarmSummaryServiceImpl alarmSummaryService;
    @Autowired
    private NotificationSender notificationSender;
    @Autowired
    private OcpReceiverAddrService ocpReceiverAddrService;
    @Autowired
    private OcpAlarmInspectService ocpAlarmInspectService;
    @Autowired
    @Qualifier("alarmTaskManager")
    private AlarmTaskManager alarmTaskManager;
    @Autowired
    private DistributedAlarmDetectTask distributedAlarmDetectTask;
    @Autowired
    private AlarmOverviewInnerService alarmOverviewInnerService;

    /**
     * Logs when Spring instantiates the configuration, before the autowired fields are injected.
     */
    public AlarmScheduledJobs() {
        log.info("AlarmSchedules construct done");
    }
    /**
     * The only job with a 5 second start and a 1 second default delay, so it runs far more often
     * than the others.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.overview.refresh-event-schedule-interval:1}"
            , initialDelay = 5, timeUnit = TimeUnit.SECONDS)
    public void refreshAlarmEventToSelfMetric() {
        alarmOverviewInnerService.refreshAlarmEventToSelfMetric();
    }

    /**
     * Detection runs every 10 seconds by default; the detector factory refresh below runs on its
     * own 60 second cycle.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.detect-once.interval.seconds:10}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void alarmDetectOnce() {
        distributedAlarmDetectTask.alarmDetectOnce();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-detector-factory.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshDetectorFactory() {
        distributedAlarmDetectTask.refreshDetectorFactory();
    }

    /**
     * The silencer is handed the wall-clock time at the moment of each call.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-global-silencer.interval.seconds:10}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshGlobalSilencer() {
        globalSilencer.refresh(OffsetDateTime.now());
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-active-status.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshActiveAlarmStatus() {
        ocpAlarmSearchService.refreshActiveAlarmStatus();
    }

    /**
     * The list of inhibited alarms returned here is ignored.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.inhibit-alarms.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void inhibitAlarms() {
        ocpAlarmSearchService.inhibitAlarms();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.resolve-alarms.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void resolveAlarmsOfAbsentTargets() {
        ocpAlarmSearchService.resolveAlarms();
    }

    /**
     * Runs on a longer 180 second default cycle.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-backup-alarm.interval.seconds:180}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshBackupAlarmStat() {
        ocpAlarmSearchService.refreshAlarmStat();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-alarm-summary.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshAlarmSummary() {
        alarmSummaryService.refreshClusterAlarmSummary();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-aggregators.interval.seconds:10}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshAggregators() {
        aggregatorFactory.refresh();
    }

    /**
     * Host alarm info refreshes on a 600 second default cycle.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-host-alarm.interval.seconds:600}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshHostAlarmInfo() {
        hostAlarmWrapperService.refresh();
    }

    /**
     * Inactive event deletion also defaults to every 600 seconds.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.remove-inactive-events.interval.seconds:600}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void removeInactiveAlarmEvents() {
        ocpAlarmInspectService.deleteInactiveAlarmEvents();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.fix-target.interval.seconds:60}", initialDelay = 60
            , timeUnit = TimeUnit.SECONDS)
    public void fixAlarmTarget() {
        ocpAlarmService.fixAlarmTarget();
    }


    /**
     * The task manager refreshes on a 20 second default cycle.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-task-manager.interval.seconds:20}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshAlarmTaskManager() {
        alarmTaskManager.refresh();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-targets.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshAlarmTargets() {
        alarmTargetService.refresh();
    }

    /**
     * The three refreshes run in sequence on one thread; an exception from one skips the ones
     * after it until the next run.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.refresh-in-memory.interval.seconds:60}"
            , initialDelay = 60, timeUnit = TimeUnit.SECONDS)
    public void refreshAlarmInMemory() {
        notificationSender.refresh();
        ocpReceiverAddrService.refresh();
        alarmInMemoryServiceImpl.refresh();
    }

    /**
     * Calls exit on the alarm task manager when the context destroys this bean.
     */
    @PreDestroy
    public void destroy() {
        alarmTaskManager.exit();
    }

}
