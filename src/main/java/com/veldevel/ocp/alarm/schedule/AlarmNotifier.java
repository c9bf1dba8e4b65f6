/*
 * Drives outbound alarm notifications from fetch to final status. Two scheduled producers and one
 * periodic sweep feed batches into submitTask. One producer drains the in-memory notification
 * buffer and the other reads pending notifications from the fetcher, while the sweep redoes failed
 * and timed-out ones. submitTask drops notifications whose alarms are all silenced or inhibited,
 * then submits an AlarmSendTask for each id not yet tracked and records it as an
 * OcpAlarmSendStatus in the static notificationSendList. The faster doCheckForLocal loop walks
 * that map, persists each outcome through NotificationStatusUpdater, and then removes, cancels or
 * resubmits the entry.
 */
package com.veldevel.ocp.alarm.schedule;

import com.veldevel.ocp.alarm.AlarmInMemoryService;
import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.core.notification.AlarmStatisticsService;
import com.veldevel.ocp.alarm.core.notification.IFetchNotification;
import com.veldevel.ocp.alarm.core.notification.ISendNotification;
import com.veldevel.ocp.alarm.core.notification.NotificationStatusUpdater;
import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendResponse;
import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendStatus;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.core.task.AlarmSendTask;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.service.OcpAlarmSearchService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.ListUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.service.common.DistributedLock;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Created only when ocp.alarm.send.enabled is true ignoring case and ocp.alarm.enabled is exactly
 * true, so both flags gate every job below.
 */
@Component
@Slf4j
@ConditionalOnExpression("'${ocp.alarm.send.enabled}'.equalsIgnoreCase('true') && '${ocp.alarm.enabled}'.equals('true')")
public class AlarmNotifier {

    /**
     * Registry of in-flight sends keyed by notification id, shared by all instances because it is
     * static. While an id is present, submitTask never submits it again. In this class entries
     * leave only through the removals in checkForLocal.
     */
    static final ConcurrentHashMap<Long, OcpAlarmSendStatus> notificationSendList = new ConcurrentHashMap<>();

    @Autowired
    private AlarmPropertyManager propertyManager;
    @Autowired
    private IFetchNotification notificationFetcher;
    @Autowired
    private ISendNotification notificationSender;
    /**
     * Runs both first submissions and retries, so its capacity bounds how many sends run at once.
     */
    @Autowired
    @Qualifier("notificationSendExecutor")
    private ThreadPoolTaskExecutor notificationSendExecutor;
    @Autowired
    private NotificationStatusUpdater notificationStatusUpdater;
    @Autowired
    private AlarmStatisticsService alarmStatisticsService;
    @Autowired
    private OcpAlarmService ocpAlarmService;
    @Autowired
    private GlobalSilencer globalSilencer;
    @Autowired
    private AlarmInMemoryService alarmInMemoryService;
    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpAlarmSearchService ocpAlarmSearchService;

    @Scheduled(fixedDelayString = "${ocp.alarm.send.period.ms:2000}", initialDelay = 5000)
    @Async
    public void fetchNotificationInMemoryTask() {
        List<OcpNotification> notifications = alarmInMemoryService.getAndTruncateNotificationList();
        if (CollectionUtils.isEmpty(notifications)) {
            return;
        }
        List<OcpAlarmNotificationEntity> entities = notifications.stream()
                .map(alarmModelConverter::dto2entity)
                .collect(Collectors.toList());

        // inMemory true skips the alarm lookups in filterSilencedNotifications, so any
        // notification carrying at least one alarm id is kept.
        submitTask(entities, true);
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.send.period.ms:2000}", initialDelay = 5000)
    @DistributedLock(name = "send-alarm-notification", lockAtMostFor = 2, lockAtLeastFor = 1)
    @Async
    public void doNotifyTask() {
        try {
            // Limits are read from the property manager on every run rather than cached.
            int maxNumOneFetch = propertyManager.getMaxNumOneFetch();
            int willBeSentWithinPeriodSeconds = propertyManager.getWillBeSentWithinPeriodSeconds();

            List<OcpAlarmNotificationEntity> notifications = notificationFetcher.fetchWillBeSentNotification(
                    maxNumOneFetch, willBeSentWithinPeriodSeconds);

            submitTask(notifications, false);
        } catch (OcpException ex) {
            log.info("fetchWillBeSentNotification failed, message={}", ex.getMessage());
        }
    }

    @Scheduled(fixedDelayString = "${ocp.alarm.check-local-send-list.period.ms:1000}", initialDelay = 5000)
    @Async
    public void doCheckForLocal() {
        // Iterating ConcurrentHashMap values is weakly consistent, so checkForLocal may remove the
        // current entry, and producers may add entries, without a ConcurrentModificationException.
        for (OcpAlarmSendStatus sendStatus : notificationSendList.values()) {
            // Thread.interrupted clears the flag as it checks; an interrupt stops this sweep and
            // the remaining entries wait for the next run.
            if (Thread.interrupted()) {
                log.warn("doCheckForLocal interrupted");
                return;
            }
            // Errors are caught per entry so one bad status does not stop the rest of the sweep.
            try {
                checkForLocal(sendStatus);
            } catch (Exception ex) {
                log.error("checkForLocal Failed, notificationId={}, notification={}", sendStatus.getNotificationId(),
                        sendStatus.getNotificationDo());
                log.error("checkForLocal Failed", ex);
            }
        }
    }

    /**
     * Classifies one tracked send with a fixed precedence: finished, total timeout, max timeout,
     * once timeout, cancelled, otherwise still running. The first matching branch wins, so a
     * finished send is never handled as timed out. Every branch except the last persists the
     * status through notificationStatusUpdater.update.
     */
    void checkForLocal(OcpAlarmSendStatus sendStatus) {
        if (sendStatus.isDone()) {
            OcpAlarmSendResponse sendResponse = null;
            try {
                // Reading the response may throw; the error is logged, sendResponse stays null and
                // the send is handled as failed.
                sendResponse = sendStatus.getSendResponse();
            } catch (Exception e) {
                log.error(ExceptionUtils.getFullStackTrace(e));
            }
            if (sendResponse != null && sendResponse.isSuccessful()) {
                // 1. Send Successfully
                log.info(
                        "Alarm Notifier [Notifications:{}] has been sent successfully! "
                                + "cost {} ms, totally retry {} times.",
                        sendStatus.getNotificationId(), sendStatus.getCostMs(),
                        sendStatus.getRetryTimes());
                // save send status & remove from list
                notificationStatusUpdater.update(sendStatus);
                // Removal comes after the update, so if update throws the entry stays tracked and
                // is examined again on the next sweep.
                notificationSendList.remove(sendStatus.getNotificationId());
            } else {
                // 2. Send Failed
                log.debug(
                        "Alarm Notifier [Notifications:{}] has been sent completely, not successfully! "
                                + "cost {} ms, totally retry {} times.",
                        sendStatus.getNotificationId(), sendStatus.getCostMs(),
                        sendStatus.getRetryTimes());
                // A failed send is recorded first. It is then either resubmitted in place, keeping
                // its map entry, or dropped when isNeedToRetry says no further attempt is due.
                notificationStatusUpdater.update(sendStatus);
                if (sendStatus.isNeedToRetry()) {
                    retrySendStatus(sendStatus);
                } else {
                    notificationSendList.remove(sendStatus.getNotificationId());
                }
            }
        } else if (sendStatus.isTotalTimeout()) {
            // 3. Total Timeout
            log.info(
                    "Alarm Notifier [Notifications:{}] has done retry total {} times, "
                            + "but still timeout ! cost {} ms.",
                    sendStatus.getNotificationId(),
                    sendStatus.getRetryTimes() + sendStatus.getNotificationDo().getRetryTimes(),
                    sendStatus.getCostMs());
            // cancel(true) requests interruption of the running task. A false result only logs a
            // warning, and the status is still updated and removed.
            if (!sendStatus.cancel(true)) {
                log.warn("Alarm Notifier [Notifications:{}] can not be canceled", sendStatus.getNotificationId());
            }
            notificationStatusUpdater.update(sendStatus);
            notificationSendList.remove(sendStatus.getNotificationId());
        } else if (sendStatus.isMaxTimeout()) {
            // 4. Max Timeout
            log.info(
                    "Alarm Notifier [Notifications:{}] has done retry max {} times, "
                            + "but still timeout ! cost {} ms.",
                    sendStatus.getNotificationId(), sendStatus.getRetryTimes(),
                    sendStatus.getCostMs());
            if (!sendStatus.cancel(true)) {
                log.warn("Alarm Notifier [Notifications:{}] can not be canceled", sendStatus.getNotificationId());
            }
            notificationStatusUpdater.update(sendStatus);
            // Do not remove notification from notificationSendList
        } else if (sendStatus.isOnceTimeout()) {
            // 5. Once Timeout
            log.info("Alarm Notifier [Notifications:{}] has been once timeout ... cost {} ms, "
                            + "totally retry {} times.",
                    sendStatus.getNotificationId(), sendStatus.getCostMs(),
                    sendStatus.getRetryTimes());
            // A single attempt overran; it is cancelled and recorded but left tracked for later
            // sweeps. A failed cancel is logged at info here, not warn.
            if (!sendStatus.cancel(true)) {
                log.info("Alarm Notifier [Notifications:{}] can not be canceled", sendStatus.getNotificationId());
            }
            notificationStatusUpdater.update(sendStatus);
        } else if (sendStatus.isCancelled()) {
            // 6. Canceled
            log.info("Alarm Notifier [Notifications:{}] has been canceled ! cost {} ms, "
                            + "totally retry {} times.",
                    sendStatus.getNotificationId(), sendStatus.getCostMs(),
                    sendStatus.getRetryTimes());
            // Both paths persist the status before acting; the retry path keeps the entry, the
            // other removes it.
            if (sendStatus.isNeedToRetry()) {
                notificationStatusUpdater.update(sendStatus);
                retrySendStatus(sendStatus);
            } else {
                notificationStatusUpdater.update(sendStatus);
                notificationSendList.remove(sendStatus.getNotificationId());
            }
        } else {
            // 7. Unhandled
            log.debug("Alarm Notifier [Notifications:{}] alarmType:{} unhandled, cost {} ms, "
                            + "totally retry {} times.", sendStatus.getNotificationId(),
                    sendStatus.getNotificationDo().getAlarmType(), sendStatus.getCostMs(),
                    sendStatus.getRetryTimes());
        }
    }

    /**
     * Resubmits the same notification entity and swaps the new future into the existing status, so
     * the map key and entry object stay the same. The retry counter goes up by one and the start
     * time is reset to now before submission. For example, a status showing 2 retries shows 3
     * afterwards.
     */
    void retrySendStatus(OcpAlarmSendStatus sendStatus) {
        // re-submit the task
        sendStatus.setRetryTimes(sendStatus.getRetryTimes() + 1);
        sendStatus.setStartTime(new Date());
        Future<OcpAlarmSendResponse> future = notificationSendExecutor.submit(
                new AlarmSendTask(notificationSender, sendStatus.getNotificationDo(),
                        alarmStatisticsService));
        sendStatus.setFuture(future);
    }

    /**
     * Runs at a fixed rate, 60 s by default, after a 10 s start. Both fetches go through
     * submitTask, so ids still in notificationSendList are not resubmitted.
     */
    @Scheduled(fixedRateString = "${ocp.alarm.check-all-send-list.period.ms:60000}", initialDelay = 10_000)
    @DistributedLock(name = "check-all-send-list", lockAtMostFor = 60, lockAtLeastFor = 30)
    @Async
    public void doCheckForAllTask() {
        // re-send failed notifications
        int maxNumOneFetch = propertyManager.getMaxNumOneFetch();
        int retryTimeoutMinutes = propertyManager.getRetryTimeoutMinutes();
        int totalRetryTimes = propertyManager.getTotalRetryTimes();
        int totalTimeoutSeconds = propertyManager.getTotalTimeoutSeconds();

        // The two fetches use separate try blocks, so a failed-notification fetch error does not
        // skip the timeout fetch.
        try {
            List<OcpAlarmNotificationEntity> failedNotificationDos =
                    notificationFetcher.fetchFailedNotification(maxNumOneFetch,
                            retryTimeoutMinutes, totalRetryTimes);
            submitTask(failedNotificationDos, false);
        } catch (OcpException ex) {
            log.info("fetchFailedNotification failed, message={}", ex.getMessage());
        }


        // re-send timed-out notifications
        try {
            // The window passed is twice totalTimeoutSeconds; a setting of 300 passes 600.
            List<OcpAlarmNotificationEntity> timeoutNotificationDos =
                    notificationFetcher.fetchTimeoutNotification(maxNumOneFetch,
                            2 * totalTimeoutSeconds);
            submitTask(timeoutNotificationDos, false);
        } catch (OcpException ex) {
            log.info("fetchTimeoutNotification failed, message={}", ex.getMessage());
        }
    }

    /**
     * Carries no DistributedLock, unlike the fetch and sweep jobs, and simply delegates to the
     * statistics service.
     */
    @Scheduled(fixedRateString = "${ocp.alarm.stats.period.ms:60000}", initialDelay = 10_000)
    @Async
    public void doStatisticsSchedule() {
        alarmStatisticsService.doScheduleTask();
    }

    /**
     * Returns null for null or empty input; otherwise returns a new list in input order without
     * the silenced notifications. A notification is dropped only when every alarm id in its JSON
     * list maps to a loaded alarm that GlobalSilencer reports silenced or that is in the inhibited
     * set. Notifications whose id JSON parses to null are always kept.
     */
    List<OcpAlarmNotificationEntity> filterSilencedNotifications(List<OcpAlarmNotificationEntity> notifications,
            boolean inMemory) {
        if (CollectionUtils.isEmpty(notifications)) {
            return null;
        }

        // alarmIds gathers ids across the batch, duplicates included, for one bulk lookup.
        // notificationIdAlarmIds keeps each notification's own list for the per-notification
        // check.
        List<Long> alarmIds = new ArrayList<>();
        HashMap<Long, List<Long>> notificationIdAlarmIds = new HashMap<>();
        for (OcpAlarmNotificationEntity notification : notifications) {
            List<Long> subAlarmIds = JsonUtils.fromJsonList(notification.getAlarmIdsJson(), Long.class);
            if (subAlarmIds != null) {
                alarmIds.addAll(subAlarmIds);
                notificationIdAlarmIds.put(notification.getId(), subAlarmIds);
            }
        }

        HashMap<Long, OcpAlarm> silencedAlarms = new HashMap<>();
        Set<Long> inhibitedAlarmIds = new HashSet<>();
        // Lookups run only for store-backed batches. With inMemory true both collections stay
        // empty, so every alarm id misses and its notification is kept.
        if (alarmIds.size() > 0 && !inMemory) {
            List<Long> deDuplicatedAlarmIds = ListUtils.deduplicate(alarmIds);
            // Deduplicated ids are sliced by 100, and getByAlarmIds is called once per slice.
            List<List<Long>> slicedAlarmIds = ListUtils.slice(deDuplicatedAlarmIds, 100);
            for (List<Long> subAlarmIds : slicedAlarmIds) {
                // Alarm list corresponding to the alarm id list.
                List<OcpAlarm> alarms = ocpAlarmService.getByAlarmIds(subAlarmIds);
                for (OcpAlarm alarm : alarms) {
                    // The map holds every alarm returned, silenced or not; silencing is decided
                    // per alarm in the loop below.
                    silencedAlarms.put(alarm.getId(), alarm);
                }
            }

            // inhibitAlarms is called once per batch, and only the ids of the returned alarms are
            // kept.
            List<OcpAlarm> inhibitedAlarms = ocpAlarmSearchService.inhibitAlarms();
            inhibitedAlarmIds = inhibitedAlarms.stream()
                    .map(OcpAlarm::getId)
                    .collect(Collectors.toSet());
        }


        Map<Long, Boolean> silencedNotificationIds = new HashMap<>();
        for (OcpAlarmNotificationEntity notification : notifications) {
            List<Long> subAlarmIds = notificationIdAlarmIds.get(notification.getId());
            if (subAlarmIds == null) {
                continue;
            }
            boolean allSilenced = true;

            // Stops at the first alarm that is missing from the lookup or neither silenced nor
            // inhibited, and one such alarm keeps the whole notification. For example, ids 7 and 9
            // with 7 silenced and 9 inhibited drop it; if 9 were neither, it is sent.
            for (Long alarmId : subAlarmIds) {
                OcpAlarm alarm = silencedAlarms.get(alarmId);
                if (alarm == null) {
                    allSilenced = false;
                    break;
                }
                // 被静默或被抑制
                if (globalSilencer.isSilenced(alarm) || inhibitedAlarmIds.contains(alarmId)) {
                    continue;
                }
                allSilenced = false;
                break;
            }
            if (allSilenced) {
                silencedNotificationIds.put(notification.getId(), true);
                log.info("Alarm Notifier notificationId {}, alarmIds {} has been silenced!",
                        notification.getId(), notification.getAlarmIdsJson());
            }
        }
        return notifications.stream().filter(t -> !silencedNotificationIds.containsKey(t.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Filters the batch, then registers each remaining notification. The three timeout and retry
     * settings are read once per call and given to every new OcpAlarmSendStatus.
     */
    private void submitTask(List<OcpAlarmNotificationEntity> notifications, boolean inMemory) {
        List<OcpAlarmNotificationEntity> filteredNotifications = filterSilencedNotifications(notifications, inMemory);
        if (CollectionUtils.isEmpty(filteredNotifications)) {
            return;
        }
        int onceTimeout = propertyManager.getOnceTimeout();
        int onceRetryTimes = propertyManager.getOnceRetryTimes();
        int totalRetryTimes = propertyManager.getTotalRetryTimes();

        // The task is submitted only when the id is not already tracked; for a tracked id the
        // existing entry is kept and nothing is sent.
        for (OcpAlarmNotificationEntity notification : filteredNotifications) {
            // add to notify queue.
            notificationSendList.computeIfAbsent(notification.getId(), id -> {
                // Submission happens inside the mapping function, which ConcurrentHashMap applies
                // at most once per absent key. This way concurrent producers cannot send the same
                // id twice.
                Future<OcpAlarmSendResponse> future = notificationSendExecutor.submit(
                        new AlarmSendTask(notificationSender, notification, alarmStatisticsService));
                return new OcpAlarmSendStatus(notification, onceTimeout,
                        future, onceRetryTimes, totalRetryTimes);
            });
        }
    }
}
