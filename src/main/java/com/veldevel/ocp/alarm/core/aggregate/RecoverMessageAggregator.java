/*
 * Handles recovery messages one alarm at a time, with no grouping or delay: aggregate turns each
 * resolved, not yet announced alarm of the batch into its own notification, and markSentSuccess
 * records the ids of delivered ones with their send time. That map of send times is the only
 * changing state, and both entry points are synchronized. isResolved is also used by the group
 * aggregator's recover mode.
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
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

/**
 * Without recover aggregation: one RECOVERY notification per resolved alarm, rendered with the
 * channel's zh_CN recover template. A sent recovery is remembered for a day so the same alarm is
 * not announced twice.
 */
@Slf4j
public class RecoverMessageAggregator implements IChannelAggregator {

    private static final long SENT_MEMORY_HOURS = 24;

    private final OcpChannel ocpChannel;
    private final LabelsProcessor labelsProcessor;
    private final String messageTemplate;
    /**
     * Alarm id to the time its recovery was sent; filled and pruned only in markSentSuccess.
     */
    private final Map<Long, OffsetDateTime> alarmId2SentAt = new HashMap<>();

    RecoverMessageAggregator(OcpChannel ocpChannel, LabelsProcessor labelsProcessor,
            Function<String, String> recoverTemplateResolver) {
        Validate.notNull(ocpChannel, "ocpChannel cannot be null");
        Validate.notNull(labelsProcessor, "labelsProcessor cannot be null");
        this.ocpChannel = ocpChannel;
        this.labelsProcessor = labelsProcessor;
        // Fixed at construction with the zh_CN locale, so the instance keeps the template of the
        // channel version it was built from.
        this.messageTemplate = ChannelAggregatorBuilder.getRecoverMessageTemplate(ocpChannel, "zh_CN",
                recoverTemplateResolver);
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
        // A null or empty batch returns at once and leaves the state untouched.
        if (CollectionUtils.isEmpty(newAlarms)) {
            return Collections.emptyList();
        }
        List<GroupAggregateResult> results = new ArrayList<>();
        for (OcpAlarm alarm : newAlarms) {
            // The map is only filled by markSentSuccess, so an alarm returned now but not reported
            // as sent is offered again on the next call.
            if (alarm.getId() == null || alarmId2SentAt.containsKey(alarm.getId()) || !isResolved(alarm)) {
                continue;
            }
            results.add(createResult(alarm, now));
        }
        return results;
    }

    @Override
    public synchronized void markSentSuccess(OffsetDateTime now, List<GroupAggregateResult> results) {
        for (GroupAggregateResult result : results) {
            // Every id of each delivered result is recorded with the same time.
            for (Long alarmId : result.getNotification().getAlarmIds()) {
                alarmId2SentAt.put(alarmId, now);
            }
        }
        OffsetDateTime forgetBefore = now.minusHours(SENT_MEMORY_HOURS);
        // Example: an id sent at 08:00 is removed by the first markSentSuccess after 08:00 the
        // next day, after which a new resolved report for it would be announced again.
        alarmId2SentAt.values().removeIf(t -> t.isBefore(forgetBefore));
    }

    static boolean isResolved(OcpAlarm alarm) {
        // Any one condition suffices: a resolved time alone counts even if the status still reads
        // ACTIVE.
        return alarm.getResolvedAt() != null || OcpAlarmStatus.INACTIVE.equals(alarm.getStatus())
                || OcpAlarmStatus.RESOLVED.equals(alarm.getStatus());
    }

    private GroupAggregateResult createResult(OcpAlarm alarm, OffsetDateTime now) {
        // The alarm's target stands in the place of a group key when building labels.
        OcpLabels labels = labelsProcessor.process(alarm.getTarget(), Collections.singletonList(alarm));
        labels.put("message_type", OcpAlarmMessageType.RECOVERY.toString());
        String message = TemplateProcessor.replaceVariables(messageTemplate, labels);

        OcpNotification notification = new OcpNotification();
        notification.appType(alarm.getAppType()).alarmType(alarm.getAlarmType()).scope(alarm.getScope())
                .level(alarm.getLevel()).labels(labels).generatedAt(now).channelId(ocpChannel.getId())
                .alarmIds(Collections.singletonList(alarm.getId()))
                .message(message)
                .isAggregated(false)
                .status(OcpNotificationStatus.PENDING);
        notification.setMessageType(OcpAlarmMessageType.RECOVERY);
        return GroupAggregateResult.builder()
                .notification(notification)
                .groupByKey(alarm.getId().toString())
                .alarms(Collections.singletonList(alarm))
                .build();
    }
}
