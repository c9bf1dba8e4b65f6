/*
 * Fans one notification out to every recipient the subscription judger returns for this
 * distributor's channel. Each recipient gets a JSON clone of the notification, stamped with the
 * recipient uid, channel id and subscription id. The clone's labels are localized through the
 * LabelsProcessor, and its message is rendered from a channel template picked by language, message
 * type and alarm count. Recovery templates are looked up through the injected resolver, applied
 * with the recipient's language.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.core.aggregate.ChannelAggregatorBuilder;
import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.model.OcpAlarmMessageType;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.utils.StringSizeUtils;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * 通用消息分配器，使用订阅判断器来为每一个消息生成多个拷贝
 */
@Slf4j
public class CommonMessageDistributor implements IMessageDistributor {

    private final OcpChannel channel;

    private final ISubscribedJudger subscribedJudger;

    private final LabelsProcessor labelsProcessor;
    /**
     * Takes a key and a language and returns a recovery template. getMessageTemplate fixes the
     * language and hands the result to ChannelAggregatorBuilder.
     */
    private final BiFunction<String, String, String> recoverTemplateResolver;

    public CommonMessageDistributor(OcpChannel channel,
            ISubscribedJudger subscribedJudger,
            LabelsProcessor labelsProcessor,
            BiFunction<String, String, String> recoverTemplateResolver) {
        this.channel = channel;
        this.subscribedJudger = subscribedJudger;
        this.labelsProcessor = labelsProcessor;
        this.recoverTemplateResolver = recoverTemplateResolver;
    }

    @Override
    public Long getChannelId() {
        return channel.getId();
    }

    @Override
    public List<OcpNotification> distribute(OcpNotification notification) {
        List<OcpNotification> notifications = new LinkedList<>();
        // The judger decides recipients per channel id. An empty result yields an empty list and
        // no info log.
        List<UidSubscribeLanguage> uidSubscribeLanguages = subscribedJudger.subscribedUids(channel.getId(), notification);
        for (UidSubscribeLanguage uidSubscribeLanguage : uidSubscribeLanguages) {
            // Cloning keeps each recipient's edits off the shared input and off the other copies.
            OcpNotification cloneNotification = JsonUtils.clone(notification, OcpNotification.class);
            cloneNotification.setRecipientUid(uidSubscribeLanguage.getUid());
            // The channel id is set before localization, which logs it.
            cloneNotification.setChannelId(channel.getId());
            updateNotificationByLanguage(cloneNotification, uidSubscribeLanguage.getLanguage());
            // Added after updateNotificationByLanguage swaps in the processed label map, so the id
            // lands on the map the copy keeps.
            cloneNotification.getLabels().put("alarm_subscription_id", uidSubscribeLanguage.getSubscriptionId().toString());
            notifications.add(cloneNotification);
        }
        if (notifications.size() > 0) {
            log.info("distribute notification done, channelId={}, alarmType={}, recipientCount={}",
                    channel.getId(), notification.getAlarmType(), notifications.size());
        }
        return notifications;
    }

    @VisibleForTesting
    void updateNotificationByLanguage(OcpNotification notification, String language) {
        log.debug("alarmIds {}, channelId {}, language {}", notification.getAlarmIds(), notification.getChannelId(),
                language);
        // The message is rendered from the processed labels, so it sees the language-processed
        // values rather than the original ones.
        OcpLabels langLabels = labelsProcessor.process(notification.getLabels(), language);
        notification.setLabels(langLabels);
        notification.setMessage(generateMessage(notification.getLabels(),
                getMessageTemplate(notification, language)));
    }

    /**
     * All four templates are resolved before choosing. Recovery notifications with more than one
     * alarm id get the recovery aggregate template, and those with one or none get the plain
     * recovery template. Other message types choose between the aggregate and plain templates the
     * same way. Example: RECOVERY with 3 alarm ids picks recoverAggregateMessageTemplate.
     */
    private String getMessageTemplate(OcpNotification notification, String language) {
        String messageTemplate = ChannelAggregatorBuilder.getMessageTemplate(channel, language);
        String aggregationMessageTemplate =
                ChannelAggregatorBuilder.getAggregateMessageTemplate(channel, language);
        Function<String, String> languageRecoverTemplateResolver =
                key -> recoverTemplateResolver.apply(key, language);
        int alarmCount = notification.getAlarmIds().size();
        String recoverAggregateMessageTemplate =
                ChannelAggregatorBuilder.getRecoverAggregateMessageTemplate(channel, language,
                        languageRecoverTemplateResolver);
        String recoverMessageTemplate =
                ChannelAggregatorBuilder.getRecoverMessageTemplate(channel, language, languageRecoverTemplateResolver);
        if (notification.getMessageType().equals(OcpAlarmMessageType.RECOVERY)) {
            return alarmCount > 1 ? recoverAggregateMessageTemplate : recoverMessageTemplate;
        } else {
            return alarmCount > 1 ? aggregationMessageTemplate : messageTemplate;
        }
    }

    private String generateMessage(OcpLabels ntfLabels, String messageTemplate) {
        // Template variables are filled from the labels, then the result passes through
        // fixIfOverSize with a limit of 65536.
        String message = TemplateProcessor.replaceVariables(messageTemplate, ntfLabels);
        return StringSizeUtils.fixIfOverSize(message, 65536);
    }

}
