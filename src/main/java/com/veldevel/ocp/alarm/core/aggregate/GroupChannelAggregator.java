/*
 * Holds one channel's alarm groups, keyed by a text built from alarm type, level and the chosen
 * labels, plus an index from alarm id to group key so an alarm can be found, moved or dropped
 * without a scan. Each aggregate call first folds incoming alarms into the groups, then prunes
 * stale ones, then builds one notification per due group from its sendable alarms. markSentSuccess
 * must follow with the results that were actually delivered: it stamps the group's send time and,
 * per alarm, records the send (alarm mode) or removes the alarm and remembers it (recover mode).
 * Both public entry points are synchronized, so the three maps change only under the instance
 * lock.
 */
package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Aggregator built by {@link ChannelAggregatorBuilder}. Alarms are grouped by alarm type, level
 * and the configured group-by labels. A group is first sent waitSeconds after it was formed, later
 * at most every intervalSeconds; each send holds the group's alarms that may be sent (new ones, or
 * repeats allowed by the channel's repeat settings). Alarm groups drop alarms that are no longer
 * active or not seen within their rule's resolve timeout; recover groups hold resolved alarms,
 * each sent once.
 */
@Slf4j
class GroupChannelAggregator implements IChannelAggregator {

    /**
     * How long a sent recovery is remembered, so the same resolved alarm is not announced twice.
     */
    private static final long RECOVERED_MEMORY_HOURS = 24;

    private final OcpChannel ocpChannel;
    private final boolean recover;
    private final int waitSeconds;
    private final int intervalSeconds;
    /**
     * Read in order, so the order of labels decides the key text; entries named alarm_type or
     * alarm_level are skipped because those always lead the key.
     */
    private final List<String> groupByLabels;
    private final LabelsProcessor labelsProcessor;
    /**
     * Given the distinct alarm types, returns seconds keyed "templateId-alarmType"; when null,
     * resolve-timeout pruning is skipped entirely.
     */
    private final Function<List<String>, Map<String, Integer>> resolveTimeoutSecondsFunction;
    private final String singleTemplate;
    private final String aggregateTemplate;
    /**
     * Passed unchanged to each alarm status's isAbleToSent0 check when picking what a due group
     * may send.
     */
    private final Integer repeatSendInterval;
    private final Integer repeatSendCount;

    /**
     * Insertion order means groups are checked, and results returned, in the order the groups were
     * first formed.
     */
    private final Map<String, AlarmGroup> groups = new LinkedHashMap<>();
    /**
     * Every alarm held in a group has an entry here naming that group; removeAlarm,
     * dropResolveTimeout and markSentSuccess update both sides together.
     */
    private final Map<Long, String> alarmId2GroupKey = new HashMap<>();
    /**
     * Used in recover mode only: ids in here are ignored by comingRecovered until markSentSuccess
     * forgets them.
     */
    private final Map<Long, OffsetDateTime> recoveredSentAt = new HashMap<>();

    GroupChannelAggregator(OcpChannel ocpChannel, boolean recover, int waitSeconds, int intervalSeconds,
            List<String> groupByLabels, LabelsProcessor labelsProcessor,
            Function<List<String>, Map<String, Integer>> resolveTimeoutSecondsFunction,
            String singleTemplate, String aggregateTemplate) {
        this.ocpChannel = ocpChannel;
        this.recover = recover;
        this.waitSeconds = waitSeconds;
        this.intervalSeconds = intervalSeconds;
        this.groupByLabels = groupByLabels;
        this.labelsProcessor = labelsProcessor;
        this.resolveTimeoutSecondsFunction = resolveTimeoutSecondsFunction;
        this.singleTemplate = singleTemplate;
        this.aggregateTemplate = aggregateTemplate;
        // A recovery is sent once, so repeat settings apply to alarm messages only.
        this.repeatSendInterval = recover ? null : ocpChannel.getRepeatSendInterval();
        this.repeatSendCount = recover ? null : ocpChannel.getRepeatSendCount();
    }

    @Override
    public Long getChannelId() {
        return ocpChannel.getId();
    }

    @Override
    public OffsetDateTime getVersionTime() {
        return ocpChannel.getUpdateTime();
    }

    @Override
    public synchronized List<GroupAggregateResult> aggregate(OffsetDateTime now, List<OcpAlarm> newAlarms) {
        if (CollectionUtils.isNotEmpty(newAlarms)) {
            for (OcpAlarm alarm : newAlarms) {
                // The id keys every map here, so an alarm without one cannot be tracked.
                if (alarm.getId() == null) {
                    continue;
                }
                if (recover) {
                    comingRecovered(now, alarm);
                } else {
                    coming(now, alarm);
                }
            }
        }
        // Recover groups are emptied by markSentSuccess instead, so only alarm groups need the
        // timeout pruning.
        if (!recover) {
            dropResolveTimeout(now);
        }

        List<GroupAggregateResult> results = new ArrayList<>();
        for (AlarmGroup group : groups.values()) {
            // A group that is not yet due keeps collecting alarms; its alarms wait and go out
            // together in one later notification.
            if (!group.isDue(now, waitSeconds, intervalSeconds)) {
                continue;
            }
            // A due group whose alarms all fail the repeat check yields no result and keeps its
            // lastSentAt, so it is checked again on the next call.
            List<OcpAlarm> alarmsToSend = group.alarms.values().stream()
                    .filter(t -> t.isAbleToSent0(now, repeatSendInterval, repeatSendCount))
                    .map(AlarmProcessStatus::getAlarm)
                    .collect(Collectors.toList());
            if (!alarmsToSend.isEmpty()) {
                results.add(createResult(group.key, alarmsToSend, now));
            }
        }
        return results;
    }

    @Override
    public synchronized void markSentSuccess(OffsetDateTime now, List<GroupAggregateResult> results) {
        for (GroupAggregateResult result : results) {
            // A group removed since aggregate, for example because all its alarms went inactive,
            // is skipped.
            AlarmGroup group = groups.get(result.getGroupByKey());
            if (group == null) {
                continue;
            }
            // Setting lastSentAt switches isDue from the first wait to the repeat interval.
            group.lastSentAt = now;
            for (Long alarmId : result.getNotification().getAlarmIds()) {
                if (recover) {
                    // A recovered alarm is sent once, so it leaves the group and the index and its
                    // send time is kept to block a second announcement.
                    group.alarms.remove(alarmId);
                    alarmId2GroupKey.remove(alarmId);
                    recoveredSentAt.put(alarmId, now);
                } else {
                    // The alarm may have been removed between aggregate and this call, hence the
                    // null check.
                    AlarmProcessStatus status = group.alarms.get(alarmId);
                    if (status != null) {
                        status.markSentSuccess(now);
                    }
                }
            }
        }
        // Needed because the recover branch removes alarms directly, without removeAlarm's
        // empty-group cleanup.
        removeEmptyGroups();
        if (recover) {
            // Example: a recovery sent at 09:00 is forgotten by the first markSentSuccess after
            // 09:00 the next day; pruning only happens here.
            OffsetDateTime forgetBefore = now.minusHours(RECOVERED_MEMORY_HOURS);
            recoveredSentAt.values().removeIf(t -> t.isBefore(forgetBefore));
        }
    }

    private void coming(OffsetDateTime now, OcpAlarm alarm) {
        Long alarmId = alarm.getId();
        String oldKey = alarmId2GroupKey.get(alarmId);
        // An alarm that is no longer active is taken out of its group instead of being added, so
        // it is not repeated.
        if (!OcpAlarmStatus.ACTIVE.equals(alarm.getStatus())) {
            if (oldKey != null) {
                log.info("remove alarm that is not active, channelId={}, alarmId={}, status={}", getChannelId(),
                        alarmId, alarm.getStatus());
                removeAlarm(alarmId, oldKey);
            }
            return;
        }
        String key = groupByKey(alarm);
        // The existing status object is reused so its send history survives both a refresh and a
        // move.
        AlarmProcessStatus status = null;
        if (oldKey != null) {
            status = groups.get(oldKey).alarms.get(alarmId);
            if (!oldKey.equals(key)) {
                // The labels moved the alarm to another group; its send state goes with it.
                removeAlarm(alarmId, oldKey);
            }
        }
        // A group newly formed here gets formedAt now, so its first send waits waitSeconds even if
        // the alarm was sent from another group before.
        AlarmGroup group = groups.computeIfAbsent(key, t -> new AlarmGroup(t, now));
        if (status == null) {
            status = AlarmProcessStatus.builder().alarmId(alarmId).build();
        }
        status.setAlarm(alarm);
        // Refreshed on every report; this is the time dropResolveTimeout measures the rule's
        // timeout from.
        status.setLastAlarmGenerateAt(now);
        group.alarms.put(alarmId, status);
        alarmId2GroupKey.put(alarmId, key);
    }

    private void comingRecovered(OffsetDateTime now, OcpAlarm alarm) {
        // Only resolved alarms not already announced within the memory window are queued.
        if (!RecoverMessageAggregator.isResolved(alarm) || recoveredSentAt.containsKey(alarm.getId())) {
            return;
        }
        String key = groupByKey(alarm);
        String oldKey = alarmId2GroupKey.get(alarm.getId());
        if (oldKey != null && !oldKey.equals(key)) {
            removeAlarm(alarm.getId(), oldKey);
        }
        AlarmGroup group = groups.computeIfAbsent(key, t -> new AlarmGroup(t, now));
        // Unlike coming, a status is looked up in the target group only, so an alarm that moved
        // groups starts with a fresh status.
        AlarmProcessStatus status = group.alarms.computeIfAbsent(alarm.getId(),
                t -> AlarmProcessStatus.builder().alarmId(t).build());
        status.setAlarm(alarm);
        status.setLastAlarmGenerateAt(now);
        alarmId2GroupKey.put(alarm.getId(), key);
    }

    /**
     * Drops alarms not seen again within the resolve timeout of their rule: they are about to be
     * resolved and must not be repeated meanwhile.
     */
    private void dropResolveTimeout(OffsetDateTime now) {
        // Avoids calling the lookup function when it is missing or nothing is tracked.
        if (resolveTimeoutSecondsFunction == null || alarmId2GroupKey.isEmpty()) {
            return;
        }
        List<String> alarmTypes = groups.values().stream()
                .flatMap(t -> t.alarms.values().stream())
                .map(t -> t.getAlarm().getAlarmType())
                .distinct()
                .collect(Collectors.toList());
        Map<String, Integer> resolveTimeoutSeconds;
        try {
            // A failing lookup is logged and pruning skipped for this round; all alarms are kept.
            resolveTimeoutSeconds = resolveTimeoutSecondsFunction.apply(alarmTypes);
        } catch (Exception e) {
            log.warn("resolve timeout seconds failed, channelId={}", getChannelId(), e);
            return;
        }
        if (resolveTimeoutSeconds == null || resolveTimeoutSeconds.isEmpty()) {
            return;
        }
        for (AlarmGroup group : groups.values()) {
            Iterator<AlarmProcessStatus> iterator = group.alarms.values().iterator();
            while (iterator.hasNext()) {
                AlarmProcessStatus status = iterator.next();
                Integer timeoutSeconds = resolveTimeoutSeconds(resolveTimeoutSeconds, status.getAlarm());
                // Example: timeout 600, last seen 10:00:00; at 10:10:01 the alarm is dropped, at
                // exactly 10:10:00 it stays because isBefore is strict. A missing, zero or
                // negative timeout never drops.
                if (timeoutSeconds != null && timeoutSeconds > 0
                        && status.getLastAlarmGenerateAt().plusSeconds(timeoutSeconds).isBefore(now)) {
                    log.info("remove alarm past its resolve timeout, channelId={}, alarmId={}", getChannelId(),
                            status.getAlarmId());
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // index entry goes with it and emptied groups are cleared after the loop.
                    iterator.remove();
                    alarmId2GroupKey.remove(status.getAlarmId());
                }
            }
        }
        removeEmptyGroups();
    }

    private Integer resolveTimeoutSeconds(Map<String, Integer> resolveTimeoutSeconds, OcpAlarm alarm) {
        // Looks up "templateId-type" first, then "0-type". Example: template 7, type cpu_high
        // tries "7-cpu_high", then "0-cpu_high"; a null template id tries "0-cpu_high" twice.
        Long templateId = alarm.getAlarmTemplateId() == null ? 0L : alarm.getAlarmTemplateId();
        Integer seconds = resolveTimeoutSeconds.get(String.format("%d-%s", templateId, alarm.getAlarmType()));
        if (seconds == null) {
            seconds = resolveTimeoutSeconds.get(String.format("%d-%s", 0L, alarm.getAlarmType()));
        }
        return seconds;
    }

    /**
     * Drops the group as soon as it empties; the index entry is removed even when the group is
     * already gone.
     */
    private void removeAlarm(Long alarmId, String key) {
        AlarmGroup group = groups.get(key);
        if (group != null) {
            group.alarms.remove(alarmId);
            if (group.alarms.isEmpty()) {
                groups.remove(key);
            }
        }
        alarmId2GroupKey.remove(alarmId);
    }

    private void removeEmptyGroups() {
        groups.values().removeIf(t -> t.alarms.isEmpty());
    }

    /**
     * Alarm type and level always take part, so that subscriptions match every alarm of a
     * notification alike. For example "alarm_type=cpu_high,alarm_level=2,ob_cluster_name=c1" with
     * group-by label ob_cluster_name.
     */
    private String groupByKey(OcpAlarm alarm) {
        List<String> parts = new ArrayList<>();
        parts.add("alarm_type=" + alarm.getAlarmType());
        parts.add("alarm_level=" + alarm.getLevel());
        OcpLabels labels = alarm.getLabels();
        for (String label : groupByLabels) {
            if ("alarm_type".equals(label) || "alarm_level".equals(label)) {
                continue;
            }
            String value = labels == null ? null : labels.get(label);
            // A missing label gives "label=" with an empty value, so alarms lacking the label
            // share one group.
            parts.add(label + "=" + (value == null ? "" : value));
        }
        return String.join(",", parts);
    }

    private GroupAggregateResult createResult(String groupByKey, List<OcpAlarm> alarms, OffsetDateTime now) {
        OcpAlarmMessageType messageType = recover ? OcpAlarmMessageType.RECOVERY : OcpAlarmMessageType.ALARM;
        OcpLabels labels = labelsProcessor.process(groupByKey, alarms);
        // Added before rendering so the template can use message_type.
        labels.put("message_type", messageType.toString());
        // More than one alarm selects the aggregate template and marks the notification
        // aggregated.
        String template = alarms.size() > 1 ? aggregateTemplate : singleTemplate;
        String message = TemplateProcessor.replaceVariables(template, labels);
        // The first alarm supplies the notification's header fields; alarm type and level are the
        // same for every alarm of the group by its key.
        OcpAlarm first = alarms.get(0);

        OcpNotification notification = new OcpNotification();
        notification.appType(first.getAppType()).alarmType(first.getAlarmType()).scope(first.getScope())
                .level(first.getLevel()).labels(labels).generatedAt(now).channelId(ocpChannel.getId())
                .alarmIds(alarms.stream().map(OcpAlarm::getId).collect(Collectors.toList()))
                .message(message)
                .isAggregated(alarms.size() > 1)
                .status(OcpNotificationStatus.PENDING);
        notification.setMessageType(messageType);
        return GroupAggregateResult.builder()
                .notification(notification)
                .groupByKey(groupByKey)
                .alarms(Collections.unmodifiableList(alarms))
                .build();
    }

    /**
     * The alarms of one group key, with the group's send times.
     */
    private static class AlarmGroup {
        private final String key;
        private final OffsetDateTime formedAt;
        private final Map<Long, AlarmProcessStatus> alarms = new LinkedHashMap<>();
        private OffsetDateTime lastSentAt;

        AlarmGroup(String key, OffsetDateTime formedAt) {
            this.key = key;
            this.formedAt = formedAt;
        }

        /**
         * Example: formed at 10:00:00 with wait 30 and interval 300: due from 10:00:30; after a
         * send at 10:00:30 next due at 10:05:30. Equal times count as due.
         */
        boolean isDue(OffsetDateTime now, int waitSeconds, int intervalSeconds) {
            if (lastSentAt == null) {
                return !now.isBefore(formedAt.plusSeconds(waitSeconds));
            }
            return !now.isBefore(lastSentAt.plusSeconds(intervalSeconds));
        }
    }
}
