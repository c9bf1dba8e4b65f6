/*
 * Sends alarm notifications through the channel each one names, and sends test notifications for a
 * channel being configured. Stored channels are cached by id in a concurrent map, which init fills
 * after creating the script directory. send reloads that map for persisted notifications before
 * looking up the channel. Both send paths convert to DTOs and go through internalSend, which picks
 * a per-type message sender, builds template variables with a JSON array of recipient addresses
 * resolved from comma-separated uids, sends, and checks the reply text against the channel's
 * expected response. fixChannel fills per-type defaults and localized names before a test send.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.converter.AlarmModelConverter;
import com.veldevel.ocp.alarm.helper.AlarmI18nHelper;
import com.veldevel.ocp.alarm.helper.ChannelValidator;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.helper.VariablesBuilder;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelEntity;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmChannelRepository;
import com.veldevel.ocp.alarm.metadb.repo.OcpAlarmNotificationEntity;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpNotification;
import com.veldevel.ocp.alarm.model.OcpNotificationStatus;
import com.veldevel.ocp.alarm.model.OcpRecipientAddrSource;
import com.veldevel.ocp.alarm.model.OcpTestNotification;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpReceiverAddrService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.service.legacy.OcpCommonAlarm;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NotificationSender implements ISendNotification {

    /**
     * Defaults to ocp-server/alarm under the user's home directory; init creates it, and the raw
     * string, not the normalized path, is what ScriptSendConfiguration receives for SCRIPT
     * channels.
     */
    @Value("${ocp.alarm.channel.script.directory:#{systemProperties['user.home'].concat('/ocp-server/alarm')}}")
    private String scriptDirectory;

    @Autowired
    private OcpAlarmChannelRepository ocpAlarmChannelRepository;
    @Autowired
    private AlarmModelConverter alarmModelConverter;
    @Autowired
    private VariablesBuilder variablesBuilder;
    @Autowired
    private OcpReceiverAddrService receiverAddrService;
    @Autowired
    private OcpCommonAlarm ocpCommonAlarm;
    @Autowired
    private AlarmPropertyManager alarmPropertyManager;
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;
    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private I18nService i18nService;

    /**
     * Refresh adds or overwrites entries by id and removes ids no longer stored. send() reads this
     * map, so it is a ConcurrentHashMap.
     */
    private Map<Long, OcpAlarmChannelEntity> channels = new ConcurrentHashMap<>();

    /**
     * Startup fails with an OcpException if the directory cannot be created, and the channel cache
     * is loaded only after the directory exists.
     */
    @PostConstruct
    public void init() {
        Validate.notBlank(scriptDirectory, "scriptDirectory cannot be blank");
        Path scriptDirectoryPath = Paths.get(scriptDirectory).toAbsolutePath().normalize();
        try {
            Files.createDirectories(scriptDirectoryPath);
            log.info("NotificationSender init, scriptDirectoryPath={}", scriptDirectoryPath.toString());
        } catch (Exception ex) {
            throw new OcpException(ex, HttpStatus.INTERNAL_SERVER_ERROR, ErrorCodes.COMMON_UNEXPECTED);
        }

        refresh();
    }

    /**
     * Reloads every stored channel; called from init and before each send of a persisted
     * notification.
     */
    public void refresh() {
        List<OcpAlarmChannelEntity> allChannels = ocpAlarmChannelRepository.findAll();
        refreshChannels(allChannels);
    }

    /**
     * A null list leaves the cache as it is. Otherwise cached ids absent from the list are
     * removed and each entity replaces any cached one with the same id.
     */
    @VisibleForTesting
    void refreshChannels(List<OcpAlarmChannelEntity> allChannels) {
        if (allChannels != null) {
            // Removing stale ids before putting means channels deleted from storage disappear,
            // while ids still present are replaced one by one, so a concurrent reader sees either
            // the old or the new entity. Example: cache {1,2}, list [2,3] gives {2} after
            // retainAll, then {2,3} after the puts.
            channels.keySet().retainAll(allChannels.stream().map(OcpAlarmChannelEntity::getId)
                    .collect(Collectors.toSet()));
            for (OcpAlarmChannelEntity channel : allChannels) {
                channels.put(channel.getId(), channel);
            }
        }
    }

    @Override
    public OcpAlarmSendResponse send(OcpAlarmNotificationEntity notificationDo) {
        // In-memory notifications use the cache as it stands; persisted ones reload it first so
        // newly saved or deleted channels are seen.
        if (!notificationDo.isInMemory()) {
            refresh();
        }

        // An unknown channel id yields an unsuccessful response with the channel-not-exist code
        // rather than an exception.
        if (!channels.containsKey(notificationDo.getChannelId())) {
            return OcpAlarmSendResponse.builder()
                    .isSuccessful(false)
                    .code(ErrorCodes.ALARM_CHANNEL_NOT_EXIST.getCode())
                    .sendTime(OffsetDateTime.now())
                    .message("channelDo not exits")
                    .build();
        }
        OcpChannel channel = alarmModelConverter.entity2dto(channels.get(notificationDo.getChannelId()));
        OcpNotification notification = alarmModelConverter.entity2dto(notificationDo);
        return internalSend(channel, notification);
    }

    /**
     * Throws BadRequestException when the send fails; otherwise it marks the given test
     * notification SUCCESS with the send time and channel reply and returns that same object.
     */
    @Override
    public OcpTestNotification send(OcpChannel channel, OcpTestNotification testNotification) {
        Validate.notNull(channel, "channel is null");
        Validate.notNull(testNotification, "testNotification is null");

        List<OcpAlarmChannelEntity> allChannels = ocpAlarmChannelRepository.findAll();
        // All stored channels are converted under Locale.US and handed to setEmailPassword
        // together with the channel under test.
        List<OcpChannel> dtos = allChannels.stream().map(t -> ocpAlarmChannelService.entity2dtoAccordingLocale(t,
                Locale.US, false)).collect(Collectors.toList());
        ocpAlarmChannelService.setEmailPassword(channel, dtos);
        Locale locale = LocaleContextHolder.getLocale();
        // Runs before validation so the validator sees the response validation and recipient
        // source that fixChannel sets.
        fixChannel(channel, locale);
        ChannelValidator.validate(channel);
        // With no recipient given, the address is resolved for the currently authenticated user
        // using the channel's recipient source, which fixChannel has just set.
        if (StringUtils.isEmpty(testNotification.getRecipientAddr())) {
            String recipientAddr =
                    receiverAddrService.getRecipientAddr(authenticationFacade.currentUid(),
                            channel.getRecipientAddrSource());
            testNotification.setRecipientAddr(recipientAddr);
        }
        OcpNotification notification = alarmModelConverter.dto2dto(testNotification);
        OcpLabels ocpLabels = new OcpLabels();
        // Test notifications carry only the default environment labels.
        ocpLabels.putAll(AlarmConstants.ALARM_RULE_ENVIRONMENT_DEFAULT_MAPPING);
        notification.setLabels(ocpLabels);
        OcpAlarmSendResponse alarmSendResponse = internalSend(channel, notification);
        // On a validation failure the message is already the localized failure text built in
        // internalSend, so that text is what the exception carries.
        if (!alarmSendResponse.isSuccessful()) {
            throw new BadRequestException(ErrorCodes.ALARM_NOTIFY_SEND_TEST_MESSAGE_FAIL,
                    alarmSendResponse.getMessage());
        }
        testNotification.setStatus(OcpNotificationStatus.SUCCESS);
        testNotification.setSentAt(alarmSendResponse.getSendTime());
        testNotification.setChannelResponse(alarmSendResponse.getMessage());
        return testNotification;
    }

    /**
     * Stores the plain name in nameI18n under the request locale, mapping any locale other than
     * US, TAIWAN and JAPAN to CHINA (e.g. Locale.GERMANY is stored under CHINA), then applies the
     * four per-locale template property sets. For DINGTALK, WECOM, FEISHU, EMAIL and SLACK it
     * overwrites responseValidation with that service's expected reply and forces
     * recipientAddrSource to UID; SCRIPT only gets NONE when unset, and other types keep their
     * values.
     */
    public void fixChannel(OcpChannel channel, Locale locale) {
        String name = channel.getName();
        Map<String, String> nameI18n = channel.getNameI18n();
        if (Locale.US.equals(locale)) {
            PropertyI18nHelper.updateProperties(nameI18n, "name", name, Locale.US);
        } else if (Locale.TAIWAN.equals(locale)) {
            PropertyI18nHelper.updateProperties(nameI18n, "name", name, Locale.TAIWAN);
        } else if (Locale.JAPAN.equals(locale)) {
            PropertyI18nHelper.updateProperties(nameI18n, "name", name, Locale.JAPAN);
        } else { // default chinese
            PropertyI18nHelper.updateProperties(nameI18n, "name", name, Locale.CHINA);
        }
        AlarmI18nHelper.setTemplateProperties(channel, channel.getPropertiesOfZhCN(), Locale.CHINA, locale);
        AlarmI18nHelper.setTemplateProperties(channel, channel.getPropertiesOfZhTW(), Locale.TAIWAN, locale);
        AlarmI18nHelper.setTemplateProperties(channel, channel.getPropertiesOfEnUS(), Locale.US, locale);
        AlarmI18nHelper.setTemplateProperties(channel, channel.getPropertiesOfJaJP(), Locale.JAPAN, locale);
        if (channel.getChannelType().equals(OcpChannelType.DINGTALK)) {
            channel.setResponseValidation("{\"errcode\":0,\"errmsg\":\"ok\"}");
            channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (channel.getChannelType().equals(OcpChannelType.WECOM)) {
            channel.setResponseValidation("{\"errcode\":0,\"errmsg\":\"ok\"}");
            channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (channel.getChannelType().equals(OcpChannelType.FEISHU)) {
            channel.setResponseValidation("{\"StatusCode\":0,\"StatusMessage\":\"success\"}");
            channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (channel.getChannelType().equals(OcpChannelType.EMAIL)) {
            channel.setResponseValidation("success");
            channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
            // A saved email channel tested with an empty password gets the stored password from
            // the database, so it can be tested without re-entering it.
            if (channel.getId() != null && OcpChannelType.EMAIL.equals(channel.getChannelType())
                    && StringUtils.isEmpty(channel.getChannelSettings().getEmailChannel().getPassword())) {
                OcpChannel channelFromDB = ocpAlarmChannelService.get(channel.getId(), false);
                channel.getChannelSettings().getEmailChannel().setPassword(channelFromDB.getChannelSettings().getEmailChannel().getPassword());
            }
        } else if (channel.getChannelType().equals(OcpChannelType.SLACK)) {
            channel.setResponseValidation("ok");
            channel.setRecipientAddrSource(OcpRecipientAddrSource.UID);
        } else if (OcpChannelType.SCRIPT.equals(channel.getChannelType())) {
            // A source chosen for a SCRIPT channel is kept; only a missing one defaults to NONE.
            if (channel.getRecipientAddrSource() == null) {
                channel.setRecipientAddrSource(OcpRecipientAddrSource.NONE);
            }
        }
    }

    /**
     * Recipient uids come from the recipients_uids variable, else the notification's recipient
     * uid. They are split on commas and resolved with the channel's recipient source (UID when
     * null), and the addresses go into recipients_json_array as JSON; with no uids the key is
     * still set to "[]". Example: "u1,u2" becomes two uids, and their addresses become a
     * two-element JSON array.
     */
    private OcpAlarmSendResponse internalSend(OcpChannel channel, OcpNotification notification) {
        Validate.notNull(channel, "channel is null");
        Validate.notNull(notification, "notification is null");
        IMessageSender messageSender = createMessageSender(channel);

        Map<String, String> variablesMap = variablesBuilder.buildFromNotification(notification);
        String recipientsUids = variablesMap.get("recipients_uids");

        if (StringUtils.isEmpty(recipientsUids)) {
            recipientsUids = notification.getRecipientUid();
        }
        if (StringUtils.isNotEmpty(recipientsUids)) {
            OcpRecipientAddrSource recipientAddrSource = channel.getRecipientAddrSource();
            recipientAddrSource = recipientAddrSource == null ? OcpRecipientAddrSource.UID : recipientAddrSource;
            List<String> uids =
                    Arrays.asList(StringUtils.split(recipientsUids, ","));
            List<String> recipientAddrs =
                    receiverAddrService.batchGetRecipientAddr(uids, recipientAddrSource, notification.isInMemory());
            String recipientsJsonArray = JsonUtils.toJson(recipientAddrs);
            variablesMap.put("recipients_json_array", recipientsJsonArray);
        } else {
            variablesMap.put("recipients_json_array", "[]");
        }

        // Success is decided only by matching the reply message against responseValidation,
        // overriding whatever the sender reported. On failure the message is replaced by localized
        // text embedding the expected pattern, the channel type and the original reply.
        OcpAlarmSendResponse resp = messageSender.send(variablesMap);
        Boolean success = MessageResponseValidator.validateMessage(resp.getMessage(),
                channel.getResponseValidation());
        resp.setSuccessful(success);
        if (!success) {
            resp.setMessage(i18nService.i18n("ocp.alarm.notify.validate.fail",
                    channel.getResponseValidation(), channel.getChannelType(), resp.getMessage()));
        }
        return resp;
    }

    /**
     * Builds a new sender per call from the type-specific settings. An HTTP URL template
     * containing both "localhost" and "SendMonitorMsg", ignoring case, goes through the legacy
     * OcpCommonAlarm sender instead. SCRIPT senders get the script directory, the channel id and
     * getOnceTimeout read as milliseconds. Types not listed are logged and yield null.
     */
    private IMessageSender createMessageSender(OcpChannel channel) {
        OcpChannelSettings channelSettings = channel.getChannelSettings();
        Validate.notNull(channelSettings, "channel setting is null");

        OcpChannelType channelType = channel.getChannelType();
        switch (channelType) {
            case DINGTALK:
                return new DingTalkSenderImpl(channelSettings.getDingTalkChannel());
            case WECOM:
                return new WeComSenderImpl(channelSettings.getWeComChannel());
            case FEISHU:
                return new FeishuSenderImpl(channelSettings.getFeishuChannel());
            case EMAIL:
                return new EmailSenderImpl(channelSettings.getEmailChannel());
            case HTTP:
                String httpUrlTemplate = channelSettings.getHttpChannel().getHttpUrlTemplate();
                Validate.notEmpty(httpUrlTemplate, "httpUrlTemplate is required for HTTP channel");

                if (StringUtils.containsIgnoreCase(httpUrlTemplate, "localhost")
                        && StringUtils.containsIgnoreCase(httpUrlTemplate, "SendMonitorMsg")) {
                    return new LegacySenderImpl(ocpCommonAlarm, channelSettings);
                }
                return new HttpSenderImpl(channelSettings.getHttpChannel());
            case SCRIPT:
                ScriptSendConfiguration configuration =
                        new ScriptSendConfiguration(scriptDirectory, Duration.ofMillis(alarmPropertyManager.getOnceTimeout()));
                return new ScriptSenderImpl(channelSettings, channel.getId(), configuration);
            case SLACK:
                return new SlackSenderImpl(channelSettings.getSlackChannel());
            default:
                log.error("channelType {} not support", channelType);
                return null;
        }
    }
}
