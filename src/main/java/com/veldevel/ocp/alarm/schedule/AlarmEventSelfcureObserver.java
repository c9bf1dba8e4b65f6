/*
 * Periodically lists current alarms after a stored process point and asks the optional contingency
 * service to create self-cure plans for active alarms flagged for self-cure. The bean is created
 * only when the alarm-send property equals true ignoring case and the alarm-enabled property is
 * exactly true. Each run loads the process point and snapshots database time before listing
 * alarms. It handles each alarm in turn, then moves the process point to that snapshot and
 * increments its counter.
 */
package com.veldevel.ocp.alarm.schedule;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpHelperDao;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPoint;
import com.veldevel.ocp.alarm.model.AlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.service.EventProcessPointService;
import com.veldevel.ocp.selfcure.contingency.ContingencyService;
import com.veldevel.ocp.selfcure.contingency.Plan;
import com.veldevel.ocp.service.common.DistributedLock;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@ConditionalOnExpression("'${ocp.alarm.send.enabled}'.equalsIgnoreCase('true') && '${ocp.alarm.enabled}'.equals('true')")
@Slf4j
public class AlarmEventSelfcureObserver {

    @Autowired
    private OcpHelperDao ocpHelperDao;

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    EventProcessPointService eventProcessPointService;

    @Autowired
    private AlarmPropertyManager alarmPropertyManager;

    /**
     * The dependency is optional, so this stays null when no ContingencyService bean exists, and
     * observerAlarmEvent then returns before doing any work.
     */
    @Autowired(required = false)
    private ContingencyService contingencyService;

    /**
     * This one name serves as both the distributed lock name and the key of the stored process
     * point.
     */
    private final String ALARM_EVENT_PROCESS_FOR_SELFCURE = "AlarmEventProcessForSelfcure";

    /**
     * The period defaults to 2000 ms when the property is absent, and the first run starts after a
     * 1000 ms initial delay.
     */
    @Scheduled(fixedDelayString = "${ocp.alarm.selfcure.period.ms:2000}", initialDelay = 1000)
    @Async
    @DistributedLock(name = ALARM_EVENT_PROCESS_FOR_SELFCURE, lockAtMostFor = 5, lockAtLeastFor = 1)
    public void observerAlarmEvents() {
        // The expiry passed here is the configured self-cure event expiry, in minutes.
        EventProcessPoint eventProcessPoint = eventProcessPointService.
                initEventProcessPoint(ALARM_EVENT_PROCESS_FOR_SELFCURE,
                        alarmPropertyManager.getAlarmEventForSelfcureExpiredMinutes());

        // The time is taken before listing, so alarms that arrive while this run is processing
        // still fall inside the next run's window.
        OffsetDateTime currentTimestamp = ocpHelperDao.currentTimestampUs();
        // overlap the previous window a little so events near the process point are not missed
        List<OcpAlarm> alarms = ocpAlarmService.listCurrentAfter(eventProcessPoint.getUpdateTime().minusSeconds(5));
        for (OcpAlarm alarm : alarms) {
            observerAlarmEvent(alarm);
        }
        // The point is saved only after every alarm is handled; if observerAlarmEvent throws,
        // nothing is saved and the next run rescans the same window.
        eventProcessPoint.setUpdateTime(currentTimestamp);
        eventProcessPoint.setCounter(eventProcessPoint.getCounter() + 1);
        eventProcessPointService.updateEventProcessPoint(eventProcessPoint);
    }

    private void observerAlarmEvent(OcpAlarm alarm) {
        if (OcpAlarmStatus.INACTIVE.equals(alarm.getStatus())
                || OcpAlarmStatus.EXPIRED.equals(alarm.getStatus())) {
            // only handle the active alarms.
            return;
        }

        if (null == contingencyService) {
            // do nothing if contingencyService is null
            return;
        }

        if (!alarm.getContainSelfcure()) {
            return;
        }

        log.info("try to create plan, alarm type {}, level {}, labels {}",
                alarm.getAlarmType(), alarm.getLevel(), alarm.getLabels());

        // Because of the five-second overlap, the same alarm can reach this call in two
        // consecutive runs, and nothing here filters repeats. The id is sent as a string and the
        // numeric level as its AlarmLevel text.
        List<Plan> plans = contingencyService.createPlansByEvent(
                alarm.getId().toString(),
                alarm.getAlarmType(), AlarmLevel.fromLevel(alarm.getLevel()).toString(),
                alarm.getLabels());
        // A null or empty plan list is not logged at all.
        if (!CollectionUtils.isEmpty(plans)) {
            log.info("create plan for alarm type {}, level {} successfully", alarm.getAlarmType(),
                    alarm.getLevel());
        }
    }

}
