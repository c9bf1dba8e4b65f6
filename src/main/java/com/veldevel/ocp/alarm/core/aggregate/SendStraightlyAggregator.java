/*
 * Keeps per-alarm send state across calls and turns each eligible active alarm into its own
 * pending notification, one result per alarm. Each aggregate call first folds the incoming batch
 * into the alarm-id map: non-active alarms drop their entry, and active ones create or refresh it.
 * It then asks each stored state whether that alarm may be sent now, using the channel's repeat
 * interval and count. After delivery, the caller reports the sent results through markSentSuccess
 * so later aggregate calls can apply the repeat limits.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SendStraightlyAggregator implements IChannelAggregator {

    private final OcpChannel ocpChannel;
    private final String messageTemplate;
    private final LabelsProcessor labelsProcessor;
    /**
     * Both repeat settings are copied from the channel once, at construction, and these copies are
     * what aggregate passes to every send check.
     */
    private final Integer repeatSendInterval;
    private final Integer repeatSendCount;
    /**
     * Keyed by alarm id and kept between aggregate calls; an entry leaves only when a non-active
     * alarm with that id arrives in a batch.
     */
    private Map<Long, AlarmProcessStatus> alarmId2AlarmStatus = new HashMap<>();

    /**
     * messageTemplate is not validated, so a null template goes straight to TemplateProcessor when
     * a message is built.
     */
    SendStraightlyAggregator(OcpChannel ocpChannel, LabelsProcessor labelsProcessor, String messageTemplate) {
        Validate.notNull(ocpChannel, "ocpChannel cannot be null");
        Validate.notNull(labelsProcessor, "labelsProcessor cannot be null");
        this.ocpChannel = ocpChannel;
        this.messageTemplate = messageTemplate;
        this.labelsProcessor = labelsProcessor;
        this.repeatSendInterval = ocpChannel.getRepeatSendInterval();
        this.repeatSendCount = ocpChannel.getRepeatSendCount();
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
    public List<GroupAggregateResult> aggregate(OffsetDateTime now, List<OcpAlarm> newAlarms) {
        // 收集发送告警
        if (CollectionUtils.isEmpty(newAlarms)) {
            // A null or empty batch returns an immutable empty list and leaves the state map
            // untouched.
            return Collections.emptyList();
        }

        // 1. 清理已经不活跃的告警并且将活跃告警添加到列表等待发送
        for (OcpAlarm alarm : newAlarms) {
           // Every alarm must be folded in before selection so that each stored state holds the
           // newest alarm object and timestamp.
           coming(now, alarm);
        }
        // 2.过滤出仅仅需要发送的告警 -> 最新采集的告警列表
        Set<Long> targetAlarmIds = newAlarms.stream().map(OcpAlarm::getId).collect(Collectors.toSet());
        // 那些可以告警的处理，需要告警的告警
        List<OcpAlarm> alarmsToSent = new LinkedList<>();
        for (AlarmProcessStatus alarmProcessStatus : alarmId2AlarmStatus.values()) {
            if (alarmProcessStatus.getAlarmId() != null
                && targetAlarmIds.contains(alarmProcessStatus.getAlarmId())
                && alarmProcessStatus.isAbleToSent0(now, repeatSendInterval, repeatSendCount)) {
                // This is the stored alarm, which coming has just replaced with the batch's copy.
                alarmsToSent.add(alarmProcessStatus.getAlarm());
            }
        }
        if (alarmsToSent.isEmpty()) {
            return new ArrayList<>();
        }
        return alarmsToSent.stream().map(sentAlarm -> createResult(sentAlarm, now)).collect(
            Collectors.toList());
    }

    /**
     * A non-active alarm loses its stored state, so if it comes back active it starts again with a
     * fresh entry.
     */
    private void coming(OffsetDateTime now, OcpAlarm alarm) {
        Long alarmId = alarm.getId();
        if (!OcpAlarmStatus.ACTIVE.equals(alarm.getStatus())) {
            // 新收到的告警状态不是活跃，则移除，无需发送恢复
            log.info("remove due alarm is not Active, alarmId={}, alarmType={}, alarmStatus={}", alarmId,
                alarm.getAlarmType(), alarm.getStatus());
            alarmId2AlarmStatus.remove(alarmId);
            return;
        }

        final AlarmProcessStatus alarmProcessStatus = alarmId2AlarmStatus.get(alarmId);
        if (alarmProcessStatus == null) {
            AlarmProcessStatus newAlarmProcessStatus = AlarmProcessStatus.builder()
                .alarmId(alarmId)
                .alarm(alarm)
                .lastAlarmGenerateAt(OffsetDateTime.now())
                .build();
            alarmId2AlarmStatus.put(alarmId, newAlarmProcessStatus);
        } else {
            // An existing entry keeps whatever send history it holds; only its timestamp and alarm
            // object are refreshed.
            alarmProcessStatus.setLastAlarmGenerateAt(now);
            alarmProcessStatus.setAlarm(alarm);
        }
        log.debug("set alarm process status, alarmId={}, alarmType={}", alarmId, alarm.getAlarmType());
    }

    @Override
    public void markSentSuccess(OffsetDateTime now, List<GroupAggregateResult> results) {
        // Ids with no entry, such as alarms removed since the batch was built, are skipped.
        for (GroupAggregateResult result: results) {
            OcpNotification notification = result.getNotification();
            for (Long alarmId : notification.getAlarmIds()) {
                AlarmProcessStatus alarmProcessStatus = alarmId2AlarmStatus.get(alarmId);
                if (alarmProcessStatus != null) {
                    alarmProcessStatus.markSentSuccess(now);
                }
            }
        }
    }

    /**
     * The group key is the alarm id as a string, so each result carries exactly one alarm.
     */
    GroupAggregateResult createResult(OcpAlarm ocpAlarm, OffsetDateTime now) {
        OcpNotification notification = createNotification(ocpAlarm, now);
        // 按照Alarm Id分组聚合，每个告警单独一条结果
        return GroupAggregateResult.builder()
            .notification(notification)
            .groupByKey(ocpAlarm.getId().toString())
            .alarms(Collections.singletonList(ocpAlarm))
            .build();
    }

    private OcpNotification createNotification(OcpAlarm ocpAlarm, OffsetDateTime now) {
        OcpNotification ocpNotification = new OcpNotification();
        // 只发送告警类型的消息，不发送恢复
        OcpLabels labels = labelsProcessor.process(ocpAlarm.getTarget(), Arrays.asList(ocpAlarm));
        // Set after the labels processor runs, so this value replaces any message_type the
        // processor produced.
        labels.put("message_type", OcpAlarmMessageType.ALARM.toString());
        // The message is rendered after message_type is set so that the template can use it.
        String message = generateMessage(labels);

        ocpNotification.appType(ocpAlarm.getAppType()).alarmType(
                ocpAlarm.getAlarmType()).scope(ocpAlarm.getScope()).level(
                ocpAlarm.getLevel()).labels(
                labels).generatedAt(now).channelId(
                ocpChannel.getId())
            .alarmIds(Collections.singletonList(ocpAlarm.getId()))
            .message(message)
            .isAggregated(false)
            .status(OcpNotificationStatus.PENDING);
        ocpNotification.setMessageType(OcpAlarmMessageType.ALARM);
        return ocpNotification;
    }

    private String generateMessage(OcpLabels labels) {
        return TemplateProcessor.replaceVariables(messageTemplate, labels);
    }
}
