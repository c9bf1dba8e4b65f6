/*
 * Runs as a single Spring bean that exists only when ocp.alarm.enabled is true or unset. Both
 * public methods lock on this instance, so init and process never overlap on a node. init only
 * refreshes the aggregator factory, and process uses whatever aggregators the factory lists when
 * the run starts. Within a run, alarms go from the alarm service through markSilencedAndInhibited,
 * which changes statuses and the resolved list in place, then through processChannel for each
 * aggregator, and on to save, fillRecipientAddr and the two repositories. Between runs, the only
 * state kept here is the cursor row.
 */
package com.veldevel.ocp.alarm.core.process;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.core.aggregate.AggregatorFactory;
import com.veldevel.ocp.alarm.core.aggregate.AlarmChannelAggregator;
import com.veldevel.ocp.alarm.core.aggregate.GroupAggregateResult;
import com.veldevel.ocp.alarm.core.aggregate.IChannelAggregator;
import com.veldevel.ocp.alarm.core.distribute.AllDistributors;
import com.veldevel.ocp.alarm.core.distribute.IMessageDistributor;
import com.veldevel.ocp.alarm.core.distribute.MessageDistributorFactory;
import com.veldevel.ocp.alarm.core.silence.GlobalSilencer;
import com.veldevel.ocp.alarm.metadb.dao.dao.OcpHelperDao;
import com.veldevel.ocp.alarm.metadb.repo.EventProcessPoint;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmEventNotificationRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationRepository;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.service.AlarmInhibitService;
import com.veldevel.ocp.alarm.service.EventProcessPointService;
import com.veldevel.ocp.alarm.service.OcpReceiverAddrService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Turns the alarm events changed since the saved cursor into PENDING notifications. Each run
 * resolves timed-out alarms, reads the events changed since the cursor (and the history rows of
 * alarms resolved meanwhile), marks the silenced and inhibited ones so no message is made for
 * them, lets each channel's aggregators decide what is due, hands every due notification to the
 * channel's distributor (one copy per subscriber), stores the copies with their alarm links, and
 * moves the cursor.
 */
@Slf4j
@Component
@ConditionalOnProperty(name = "ocp.alarm.enabled", havingValue = "true", matchIfMissing = true)
public class AlarmProcessor {

    /**
     * Module name of the cursor in event_process_point.
     */
    static final String ALARM_EVENT_PROCESS_FOR_NOTIFICATION = "AlarmEventProcessForNotification";

    /**
     * Source of the alarms: it resolves timed-out alarms and lists current and history rows
     * changed after a given time.
     */
    @Autowired
    private OcpAlarmService ocpAlarmService;
    @Autowired
    private EventProcessPointService eventProcessPointService;
    @Autowired
    private OcpHelperDao ocpHelperDao;
    @Autowired
    private AlarmPropertyManager alarmPropertyManager;
    @Autowired
    private GlobalSilencer globalSilencer;
    @Autowired
    private AlarmInhibitService alarmInhibitService;
    @Autowired
    private AggregatorFactory aggregatorFactory;
    @Autowired
    private MessageDistributorFactory messageDistributorFactory;
    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private OcpReceiverAddrService ocpReceiverAddrService;
    /**
     * Notification rows and their alarm links are written through these two repositories in the
     * same transaction.
     */
    @Autowired
    private OcpAlarmNotificationRepository ocpAlarmNotificationRepository;
    @Autowired
    private OcpAlarmEventNotificationRepository ocpAlarmEventNotificationRepository;
    /**
     * Used by save to open one transaction per distributed list.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Set only after refresh returns, so if the refresh throws, the flag stays false and a later
     * init tries again.
     */
    private volatile boolean initialized = false;

    /**
     * Loads the channel aggregators once; later calls do nothing.
     */
    public synchronized void init() {
        if (initialized) {
            return;
        }
        aggregatorFactory.refresh();
        initialized = true;
        log.info("AlarmProcessor initialized");
    }

    /**
     * One run; runs of several tasks on this node do not overlap.
     */
    public synchronized void process() {
        // Timeout resolution is best effort: a failure is only logged, and the run still goes on
        // to read events.
        try {
            int resolved = ocpAlarmService.resolveByTimeout();
            if (resolved > 0) {
                log.info("resolved alarms by timeout, count={}", resolved);
            }
        } catch (Exception e) {
            log.warn("resolve alarms by timeout failed", e);
        }

        // The same expiry goes to the cursor set-up and also moves the lower bound for resolved
        // alarms back from the cursor.
        long expiredMinutes = alarmPropertyManager.getAlarmEventForNotificationExpiredMinutes();
        EventProcessPoint point = eventProcessPointService.initEventProcessPoint(ALARM_EVENT_PROCESS_FOR_NOTIFICATION,
                expiredMinutes);
        // Read before the events, so an event changed during this run is read again next run.
        OffsetDateTime currentTimestamp = ocpHelperDao.currentTimestampUs();
        // from is the database time saved by the previous run, and both lists are read after it.
        OffsetDateTime from = point.getUpdateTime();

        List<OcpAlarm> currentAlarms = ocpAlarmService.listCurrentAfter(from);
        // Example: with the cursor at 10:00 and 30 expired minutes, a history row touched after
        // 10:00 is kept only if it was resolved at 9:30 or later.
        List<OcpAlarm> resolvedAlarms = resolvedAlarms(ocpAlarmService.listHistoryAfter(from),
                from.minusMinutes(expiredMinutes));
        // This must run before the merge below, because it changes the status of current alarms in
        // place and removes silenced rows from resolvedAlarms, and the aggregators must see both
        // changes.
        markSilencedAndInhibited(currentAlarms, resolvedAlarms);

        // The alarm aggregators also see the resolved alarms they may still hold, to drop them.
        Set<Long> currentIds = currentAlarms.stream().map(OcpAlarm::getId).collect(Collectors.toSet());
        List<OcpAlarm> alarms = new ArrayList<>(currentAlarms);
        // A history row whose id is also among the current alarms is skipped, so each id reaches
        // the alarm aggregators once and the current row wins.
        resolvedAlarms.stream().filter(t -> !currentIds.contains(t.getId())).forEach(alarms::add);

        // With no aggregators the distributors are never built, but the cursor still moves, so
        // these events are not offered again.
        List<AlarmChannelAggregator> aggregators = aggregatorFactory.listProducts();
        if (!aggregators.isEmpty()) {
            AllDistributors allDistributors = messageDistributorFactory.createAllDistributors();
            Map<Long, OcpChannel> channels = new HashMap<>();
            // If there are no channels, the map stays empty; save then gets a null channel, and
            // fillRecipientAddr does nothing for it.
            if (allDistributors.getAllChannels() != null) {
                allDistributors.getAllChannels().forEach(t -> channels.put(t.getId(), t));
            }
            Map<Long, IMessageDistributor> alarmDistributors = allDistributors.getChannelId2AlarmDistributorMap();
            Map<Long, IMessageDistributor> recoverDistributors = allDistributors.getChannelId2RecoverDistributorMap();
            // One time for the whole run, so every aggregator and every saved row share it; it is
            // the node clock, not the database time kept for the cursor.
            OffsetDateTime now = OffsetDateTime.now();
            for (AlarmChannelAggregator aggregator : aggregators) {
                // The alarm side gets current and resolved alarms and uses the alarm distributors;
                // the recover side gets only resolved alarms and uses the recover distributors.
                processChannel(now, aggregator.getChannelAggregator(), alarmDistributors, channels, alarms);
                processChannel(now, aggregator.getRecoverChannelAggregator(), recoverDistributors, channels,
                        resolvedAlarms);
            }
        }

        // This runs even when a channel failed, because processChannel catches its errors; this
        // processor then lists those alarms again only if they change after the new cursor.
        point.setUpdateTime(currentTimestamp);
        point.setCounter(point.getCounter() + 1);
        eventProcessPointService.updateEventProcessPoint(point);
    }

    /**
     * History rows of alarms resolved lately; an old resolved row that was merely touched again is
     * left out.
     */
    private List<OcpAlarm> resolvedAlarms(List<OcpAlarm> historyAlarms, OffsetDateTime resolvedAfter) {
        // A row with a null resolvedAt is left out; the bound is inclusive, so a row resolved
        // exactly at resolvedAfter is kept.
        return historyAlarms.stream()
                .filter(t -> OcpAlarmStatus.INACTIVE.equals(t.getStatus())
                        || OcpAlarmStatus.RESOLVED.equals(t.getStatus()))
                .filter(t -> t.getResolvedAt() != null && !t.getResolvedAt().isBefore(resolvedAfter))
                .collect(Collectors.toList());
    }

    /**
     * Silenced alarms are marked SILENCED and inhibited active ones INHIBITED, so the aggregators
     * make no message for them (and forget them); resolved alarms that are silenced are dropped.
     */
    private void markSilencedAndInhibited(List<OcpAlarm> currentAlarms, List<OcpAlarm> resolvedAlarms) {
        List<OcpAlarm> activeAlarms = new ArrayList<>();
        for (OcpAlarm alarm : currentAlarms) {
            // Only ACTIVE current alarms are checked; alarms in any other status pass through
            // unchanged.
            if (!OcpAlarmStatus.ACTIVE.equals(alarm.getStatus())) {
                continue;
            }
            if (globalSilencer.isSilenced(alarm)) {
                log.info("alarm silenced, no notification, alarmId={}, alarmType={}", alarm.getId(),
                        alarm.getAlarmType());
                // The status is changed on the shared object, so the alarm stays in the list given
                // to the aggregators, but as SILENCED.
                alarm.setStatus(OcpAlarmStatus.SILENCED);
            } else {
                activeAlarms.add(alarm);
            }
        }
        // The inhibit service is called only when some alarm is still active; a failure is only
        // logged, and the run goes on with the alarms as they stand.
        if (!activeAlarms.isEmpty()) {
            try {
                // Inhibited alarms come back with status INHIBITED, the others keep ACTIVE.
                List<OcpAlarm> inhibited = alarmInhibitService.inhibitAlarms(activeAlarms);
                if (CollectionUtils.isNotEmpty(inhibited)) {
                    log.info("alarms inhibited, no notification, alarmIds={}",
                            inhibited.stream().map(OcpAlarm::getId).collect(Collectors.toList()));
                }
            } catch (Exception e) {
                log.warn("inhibit alarms failed", e);
            }
        }
        // Silenced resolved alarms are removed outright rather than marked, so neither the alarm
        // nor the recover aggregators see them.
        resolvedAlarms.removeIf(alarm -> {
            boolean silenced = globalSilencer.isSilenced(alarm);
            if (silenced) {
                log.info("resolved alarm silenced, no notification, alarmId={}", alarm.getId());
            }
            return silenced;
        });
    }

    /**
     * A null aggregator, or a channel with no distributor, returns before aggregate is called, so
     * that aggregator is not run. Any error after that is logged and stops only this channel.
     */
    private void processChannel(OffsetDateTime now, IChannelAggregator aggregator,
            Map<Long, IMessageDistributor> distributors, Map<Long, OcpChannel> channels, List<OcpAlarm> alarms) {
        if (aggregator == null) {
            return;
        }
        Long channelId = aggregator.getChannelId();
        IMessageDistributor distributor = distributors.get(channelId);
        if (distributor == null) {
            log.warn("distributor for channel not found, channelId={}", channelId);
            return;
        }
        try {
            List<GroupAggregateResult> results = aggregator.aggregate(now, alarms);
            if (CollectionUtils.isEmpty(results)) {
                return;
            }
            int count = 0;
            for (GroupAggregateResult result : results) {
                // Each aggregated notification fans out into the copies the distributor returns,
                // and each list of copies is saved in its own transaction.
                List<OcpNotification> notifications = distributor.distribute(result.getNotification());
                count += save(notifications, channels.get(channelId), now);
            }
            // This is reached only after every result was distributed and saved. If a later save
            // throws, the lists saved before it stay stored, but none of the results is marked
            // sent.
            aggregator.markSentSuccess(now, results);
            log.info("notifications created, channelId={}, resultCount={}, notificationCount={}", channelId,
                    results.size(), count);
        } catch (Exception e) {
            log.error("process alarms for channel failed, channelId={}", channelId, e);
        }
    }

    /**
     * Stores the copies of one notification with their alarm links, all or none.
     */
    private int save(List<OcpNotification> notifications, OcpChannel channel, OffsetDateTime now) {
        if (CollectionUtils.isEmpty(notifications)) {
            return 0;
        }
        // A new template for each call: all copies and links of one list commit together or roll
        // back together, while lists saved earlier stay committed.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.executeWithoutResult(status -> {
            for (OcpNotification notification : notifications) {
                // The address lookup runs inside the transaction, but it catches its own errors,
                // so a failed lookup never rolls back the save.
                fillRecipientAddr(notification, channel);
                OcpAlarmNotificationEntity entity = alarmModelConverter.dto2entityJpa(notification);
                // Id, status and retry count are reset so each stored copy is a new PENDING row
                // with no retries, whatever the distributor set.
                entity.setId(null);
                entity.setStatus(OcpNotificationStatus.PENDING.toString());
                entity.setRetryTimes(0);
                // A generation time set upstream is kept; otherwise the run's time is used.
                if (entity.getGeneratedAt() == null) {
                    entity.setGeneratedAt(now);
                }
                OcpAlarmNotificationEntity saved = ocpAlarmNotificationRepository.save(entity);
                // A notification without alarm ids is stored with no links.
                List<Long> alarmIds = notification.getAlarmIds() == null ? Collections.emptyList()
                        : notification.getAlarmIds();
                // The links need the generated id of the saved row, which is why the notification
                // is saved first.
                List<OcpAlarmEventNotificationEntity> links = alarmIds.stream()
                        .map(alarmId -> OcpAlarmEventNotificationEntity.builder()
                                .alarmId(alarmId)
                                .alarmNotificationId(saved.getId())
                                .build())
                        .collect(Collectors.toList());
                ocpAlarmEventNotificationRepository.saveAll(links);
            }
        });
        // The number of copies stored, which processChannel adds to its count.
        return notifications.size();
    }

    /**
     * The recipient's address for the channel, when it can be had; the sender resolves the
     * addresses again at send time.
     */
    private void fillRecipientAddr(OcpNotification notification, OcpChannel channel) {
        // Skipped when an address is already set, when there is no recipient uid to look up, or
        // when the channel is unknown.
        if (StringUtils.isNotEmpty(notification.getRecipientAddr())
                || StringUtils.isEmpty(notification.getRecipientUid()) || channel == null) {
            return;
        }
        try {
            // If the lookup fails, the notification is saved without an address, and only the
            // exception message is logged.
            notification.setRecipientAddr(ocpReceiverAddrService.getRecipientAddr(notification.getRecipientUid(),
                    channel.getRecipientAddrSource()));
        } catch (Exception e) {
            log.warn("get recipient address failed, uid={}, channelId={}: {}", notification.getRecipientUid(),
                    channel.getId(), e.getMessage());
        }
    }
}
