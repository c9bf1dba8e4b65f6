/*
 * Checks an alarm channel definition before it is accepted and throws on the first rule it breaks,
 * mostly as BadRequestException. validate is the entry point. It first requires the message
 * templates in all four locales, plus the aggregation templates when their flags are on. It then
 * checks the aggregation rules and the repeat interval, and finally sends the settings for the
 * channel's type to a validator for that type. Script channels also go through the shebang check
 * shared by inline content and script files read from disk.
 */
package com.veldevel.ocp.alarm.helper;

import com.google.common.collect.Sets;
import com.veldevel.ocp.alarm.configuration.TemplateName;
import com.veldevel.ocp.alarm.model.DingTalkChannel;
import com.veldevel.ocp.alarm.model.EmailChannel;
import com.veldevel.ocp.alarm.model.FeishuChannel;
import com.veldevel.ocp.alarm.model.HTTPChannel;
import com.veldevel.ocp.alarm.model.OcpAggregationRule;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.model.OcpChannelSettings;
import com.veldevel.ocp.alarm.model.OcpChannelType;
import com.veldevel.ocp.alarm.model.ScriptChannel;
import com.veldevel.ocp.alarm.model.SlackChannel;
import com.veldevel.ocp.alarm.model.WeComChannel;
import com.veldevel.ocp.alarm.utils.ShebangParser;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

public class ChannelValidator {

    /**
     * Allowed interpreters. The string ShebangParser.parseProgram returns must equal one of these
     * entries exactly, so membership is case-sensitive and no prefix matching happens.
     */
    private static final Set<String> SCRIPT_SUPPORTED_PROGRAMS = Sets.newHashSet("python", "bash", "/bin/sh",
            "/usr/bin/python", "/usr/bin/bash", "/usr/bin/env python", "/usr/bin/env bash", "/bin/bash", "sh");

    /**
     * Used with matches(), so the whole name must consist of these characters: "run.sh" passes,
     * while "bin/run.sh" and "run sh" fail, because slash and space are not in the class.
     */
    private static final Pattern SCRIPT_FILE_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9._]+");

    /**
     * Script file names are resolved by appending them to this directory.
     */
    private static final String SCRIPT_DIRECTORY = "/home/admin";

    /**
     * Returns the result of the validator for the channel type, or true for a type without one.
     * Failures surface as exceptions, not as false. Templates are checked before aggregation
     * settings, and settings last, so a channel with several problems reports the earliest one.
     */
    public static boolean validate(final OcpChannel channel) {
        Validate.notNull(channel, "given channel is null");
        validateAllLocales(channel.getMessageTemplateI18n(), "message_template");
        // A null flag is treated as disabled, so aggregation templates are only required when the
        // flag is explicitly true.
        if (channel.getAggregationEnabled() != null && channel.getAggregationEnabled()) {
            validateAllLocales(channel.getAggregationMessageTemplateI18n(), "aggregation_message_template");
        }
        if (channel.getRecoverAggregationEnabled() != null && channel.getRecoverAggregationEnabled()) {
            validateAllLocales(channel.getRecoverAggregationMessageTemplateI18n(),
                    "recover_aggregation_message_template");
        }

        // Each call is a no-op unless its flag is true, so a disabled aggregation may carry a null
        // or out-of-range rule.
        checkAggregationRule(channel.getAggregationEnabled(), channel.getAggregationRule());
        checkAggregationRule(channel.getRecoverAggregationEnabled(), channel.getRecoverAggregationRule());

        // The range is inclusive on both ends and applies only with aggregation on. For example,
        // 299 or 36001 is rejected, while 300 and 36000 pass.
        if (channel.getAggregationEnabled() != null && channel.getAggregationEnabled()
                && (channel.getRepeatSendInterval() < 300 || channel.getRepeatSendInterval() > 36000)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_AGGREGATE_REPEAT_INTERVAL_NOT_IN_RANGE, 300, 36000);
        }

        // Settings are required for every type, including those that fall through to the default
        // branch.
        OcpChannelSettings channelSettings = channel.getChannelSettings();
        Validate.notNull(channelSettings, "channelSettings is null");

        OcpChannelType channelType = channel.getChannelType();
        switch (channelType) {
            case DINGTALK:
                return validateDingTalkChannel(channelSettings.getDingTalkChannel());
            case WECOM:
                return validateWeComChannel(channelSettings.getWeComChannel());
            case FEISHU:
                return validateFeishuChannel(channelSettings.getFeishuChannel());
            case EMAIL:
                // The password is required only when the channel has no id yet. A channel that
                // already has an id passes with an empty password.
                return validateEmailChannel(channelSettings.getEmailChannel(), channel.getId() == null);
            case HTTP:
                // HTTP is the only type that also requires recipientAddrSource on the channel
                // itself.
                validateRecipientAddrSource(channel);
                return validateHTTPChannel(channelSettings.getHttpChannel());
            case SCRIPT:
                return validateScriptChannel(channelSettings.getScriptChannel());
            case SLACK:
                return validateSlackChannel(channelSettings.getSlackChannel());
            default:
                return true;
        }
    }

    /**
     * Applies only when enabled is true. The wait must be at most 300 and the interval must lie in
     * 60..14400 inclusive. For example, wait 301 or interval 59 is rejected, and wait 0 with
     * interval 60 passes. Null fields fail through Validate.notNull before the range checks run.
     */
    private static void checkAggregationRule(Boolean enabled, OcpAggregationRule rule) {

        if (enabled != null && enabled) {
            Validate.notNull(rule, "aggregationRule should not be null");

            Validate.notNull(rule.getAggregateWaitSeconds(), "aggregateWaitSeconds should not be null");

            if (rule.getAggregateWaitSeconds() > 300) {
                throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_AGGREGATE_WAIT_TOO_LARGE, 300);
            }

            Validate.notNull(rule.getAggregateIntervalSeconds(), "aggregateIntervalSeconds should not be null");

            if (rule.getAggregateIntervalSeconds() < 60 || rule.getAggregateIntervalSeconds() > 14400) {
                throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_AGGREGATE_INTERVAL_NOT_IN_RANGE, 60, 14400);
            }
        }
    }

    /**
     * Every one of the four locales must be present and non-empty. They are checked in the order
     * CHINA, TAIWAN, US, JAPAN, so the first missing one is the one named in the error.
     */
    public static void validateAllLocales(final Map<String, String> templates, final String property) {
        validate(templates, property, Locale.CHINA);
        validate(templates, property, Locale.TAIWAN);
        validate(templates, property, Locale.US);
        validate(templates, property, Locale.JAPAN);
    }

    /**
     * Fails for an empty or null map, for a missing locale key, and for an empty value, each time
     * reporting the locale-specific key built by PropertyI18nHelper. Every property, aggregation
     * ones included, is then checked as a MESSAGE_TEMPLATE.
     */
    private static void validate(final Map<String, String> templates, final String property, final Locale locale) {
        String i18nKey = PropertyI18nHelper.i18nPropertyFormat(property, locale);
        if (CollectionUtils.isEmpty(templates) || !PropertyI18nHelper.containProperty(templates, property, locale)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, i18nKey);
        }
        String templateValue = PropertyI18nHelper.getProperty(templates, property, locale);
        if (StringUtils.isEmpty(templateValue)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, i18nKey);
        }
        TemplateValidator.validate(TemplateName.MESSAGE_TEMPLATE, templateValue);
    }

    static boolean validateRecipientAddrSource(final OcpChannel channel) {
        if (channel.getRecipientAddrSource() == null) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY,
                    OcpChannel.Fields.recipientAddrSource);
        }
        return true;
    }

    /**
     * With inline content enabled, only that content is checked and the command template is
     * ignored. A null or false flag falls back to the script file.
     */
    static boolean validateScriptChannel(final ScriptChannel scriptChannel) {
        Boolean scriptContentEnabled = scriptChannel.getScriptContentEnabled();
        if (scriptContentEnabled != null && scriptContentEnabled) {
            return validateScriptContent(scriptChannel.getScriptContent());
        }
        return validateScriptCommand(scriptChannel.getScriptCommandTemplate());
    }

    /**
     * The checks run in order: non-empty name, allowed characters, existing entry, not a
     * directory, readable as UTF-8. After that the file body gets the same shebang check as inline
     * content.
     */
    static boolean validateScriptCommand(final String scriptCommand) {
        if (StringUtils.isEmpty(scriptCommand)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SCRIPT_FILENAME_IS_EMPTY);
        }

        if (!SCRIPT_FILE_NAME_PATTERN.matcher(scriptCommand).matches()) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SCRIPT_FILENAME_INVALID, scriptCommand);
        }

        File file = new File(SCRIPT_DIRECTORY + File.separator + scriptCommand);
        if (!file.exists()) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SCRIPT_FILENAME_NOT_EXIST);
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException(ErrorCodes.ALARM_CHANNEL_SCRIPT_FILENAME_IS_DIRECTORY, scriptCommand);
        }

        String scriptContent;
        try {
            scriptContent = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // The IOException is kept as the cause of the request error.
            throw new BadRequestException(ex, ErrorCodes.ALARM_CHANNEL_SCRIPT_FILENAME_TRY_READ_FAILED);
        }
        validateScriptContent(scriptContent);

        return true;
    }

    /**
     * Empty content is rejected before parsing, so ShebangParser only ever sees non-empty text.
     */
    static boolean validateScriptContent(final String scriptContent) {
        if (StringUtils.isEmpty(scriptContent)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SCRIPT_CONTENT_IS_EMPTY);
        }
        String program = ShebangParser.parseProgram(scriptContent);
        if (!SCRIPT_SUPPORTED_PROGRAMS.contains(program)) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_SCRIPT_PROGRAM_UNSUPPORTED, program);
        }
        return true;
    }

    static boolean validateDingTalkChannel(final DingTalkChannel dingTalkChannel) {
        if (StringUtils.isEmpty(dingTalkChannel.getWebhook())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, DingTalkChannel.Fields.webhook);
        }
        return true;
    }

    static boolean validateWeComChannel(final WeComChannel weComChannel) {
        if (StringUtils.isEmpty(weComChannel.getWebhook())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, WeComChannel.Fields.webhook);
        }
        return true;
    }

    static boolean validateFeishuChannel(final FeishuChannel feishuChannel) {
        if (StringUtils.isEmpty(feishuChannel.getWebhook())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, FeishuChannel.Fields.webhook);
        }
        return true;
    }

    /**
     * Unlike the other webhook validators, a null Slack settings object is reported as an empty
     * "slackChannel" property.
     */
    static boolean validateSlackChannel(final SlackChannel slackChannel) {
        if (slackChannel == null) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "slackChannel");
        }
        if (StringUtils.isEmpty(slackChannel.getWebhook())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, SlackChannel.Fields.webhook);
        }
        return true;
    }

    /**
     * Fields are checked in order: host, username, password when asked, sender, recipients. The
     * first empty one is named in the error, and the recipient list is reported as "toEmails".
     */
    static boolean validateEmailChannel(final EmailChannel emailChannel, Boolean validatePassword) {
        if (StringUtils.isEmpty(emailChannel.getSmtpHost())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, EmailChannel.Fields.smtpHost);
        }
        if (StringUtils.isEmpty(emailChannel.getUsername())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, EmailChannel.Fields.username);
        }
        if (validatePassword && StringUtils.isEmpty(emailChannel.getPassword())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, EmailChannel.Fields.password);
        }
        if (StringUtils.isEmpty(emailChannel.getFromEmail())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, EmailChannel.Fields.fromEmail);
        }
        if (CollectionUtils.isEmpty(emailChannel.getToEMailList())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "toEmails");
        }
        return true;
    }

    /**
     * Both the URL template and the body template must be non-empty. They are reported as "url"
     * and "body" rather than by their field names.
     */
    public static boolean validateHTTPChannel(final HTTPChannel httpChannel) {
        if (StringUtils.isEmpty(httpChannel.getHttpUrlTemplate())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "url");
        }
        if (StringUtils.isEmpty(httpChannel.getHttpBodyTemplate())) {
            throw new BadRequestException(ErrorCodes.ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY, "body");
        }
        return true;
    }

}
