/*
 * Collects the channel, recover flag, default aggregate configuration, labels processor,
 * resolve-timeout function and recover template resolver through fluent setters. build then picks
 * the aggregation rule for the alarm or recover direction, falls back to the defaults field by
 * field, chooses the single and aggregate templates, and constructs a GroupChannelAggregator.
 * build null-checks only the channel and the labels processor. The static template getters form a
 * fallback chain: recover aggregation template, then recover template, then plain message
 * template, with the resolver's defaults in between.
 */
package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.configuration.AggregateConfiguration;
import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.helper.PropertyI18nHelper;
import com.veldevel.ocp.alarm.model.OcpAggregationRule;
import com.veldevel.ocp.alarm.model.OcpChannel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Builds the aggregating aggregator of a channel: the channel's aggregation rule (or the default
 * configuration) gives the wait and interval, the channel its repeat settings and templates.
 * Also the one place that reads a channel's message templates for a language.
 */
@Slf4j
public class ChannelAggregatorBuilder {

    /**
     * Keys under which each kind of template is stored in a channel's i18n template property; each
     * is passed to PropertyI18nHelper.getProperty.
     */
    static final String MESSAGE_TEMPLATE = "message_template";
    static final String AGGREGATION_MESSAGE_TEMPLATE = "aggregation_message_template";
    static final String RECOVER_MESSAGE_TEMPLATE = "recover_message_template";
    static final String RECOVER_AGGREGATION_MESSAGE_TEMPLATE = "recover_aggregation_message_template";

    /**
     * Message keys of the default recover templates, used when a channel has none of its own.
     */
    static final String RECOVER_MESSAGE_TEMPLATE_KEY = "ocp.alarm.channel.recover-message-template";
    static final String RECOVER_AGGREGATION_MESSAGE_TEMPLATE_KEY =
            "ocp.alarm.channel.recover-aggregation-message-template";

    /**
     * build always reads templates for this one language; only the static getters accept another.
     */
    private static final String DEFAULT_LANGUAGE = "zh_CN";

    /**
     * build reads these fields but never clears them, so one builder can build again, for example
     * once with recover false and again after withRecover(true).
     */
    private OcpChannel ocpChannel;
    private boolean recover;
    private AggregateConfiguration defaultAggregateConfiguration;
    private LabelsProcessor labelsProcessor;
    private Function<List<String>, Map<String, Integer>> resolveTimeoutSecondsFunction;
    private Function<String, String> recoverTemplateResolver;

    public ChannelAggregatorBuilder withOcpChannel(OcpChannel ocpChannel) {
        this.ocpChannel = ocpChannel;
        return this;
    }

    public ChannelAggregatorBuilder withRecover(Boolean recover) {
        // Boolean.TRUE.equals turns null into false, so leaving the flag unset builds an alarm
        // aggregator rather than a recover one.
        this.recover = Boolean.TRUE.equals(recover);
        return this;
    }

    public ChannelAggregatorBuilder withDefaultAggregateConfiguration(AggregateConfiguration configuration) {
        this.defaultAggregateConfiguration = configuration;
        return this;
    }

    public ChannelAggregatorBuilder withLabelsProcessor(LabelsProcessor labelsProcessor) {
        this.labelsProcessor = labelsProcessor;
        return this;
    }

    public ChannelAggregatorBuilder withResolveTimeoutSecondsFunction(
            Function<List<String>, Map<String, Integer>> resolveTimeoutSecondsFunction) {
        this.resolveTimeoutSecondsFunction = resolveTimeoutSecondsFunction;
        return this;
    }

    public ChannelAggregatorBuilder withRecoverTemplateResolver(Function<String, String> recoverTemplateResolver) {
        this.recoverTemplateResolver = recoverTemplateResolver;
        return this;
    }

    public IChannelAggregator build() {
        Validate.notNull(ocpChannel, "ocpChannel cannot be null");
        Validate.notNull(labelsProcessor, "labelsProcessor cannot be null");
        // Without a default configuration, a fresh AggregateConfiguration supplies a 60-second
        // wait, a 600-second interval and no group-by labels.
        AggregateConfiguration defaults = defaultAggregateConfiguration == null ? new AggregateConfiguration()
                : defaultAggregateConfiguration;
        // The recover direction reads the channel's recover aggregation rule, so recoveries can be
        // batched differently from alarms.
        OcpAggregationRule rule = recover ? ocpChannel.getRecoverAggregationRule() : ocpChannel.getAggregationRule();
        // Each field falls back on its own. For example, a rule that sets only a wait of 30,
        // combined with the built-in defaults, gives a wait of 30 and an interval of 600.
        Integer waitSeconds = rule != null && rule.getAggregateWaitSeconds() != null ? rule.getAggregateWaitSeconds()
                : defaults.getAggregateWaitSeconds();
        Integer intervalSeconds = rule != null && rule.getAggregateIntervalSeconds() != null
                ? rule.getAggregateIntervalSeconds() : defaults.getAggregateIntervalSeconds();
        // Group-by labels come only from the defaults; the channel's rule does not supply them
        // here.
        List<String> groupByLabels = defaults.getGroupByLabels() == null ? Collections.emptyList()
                : defaults.getGroupByLabels();

        String singleTemplate;
        String aggregateTemplate;
        if (recover) {
            singleTemplate = getRecoverMessageTemplate(ocpChannel, DEFAULT_LANGUAGE, recoverTemplateResolver);
            aggregateTemplate = getRecoverAggregateMessageTemplate(ocpChannel, DEFAULT_LANGUAGE,
                    recoverTemplateResolver);
        } else {
            singleTemplate = getMessageTemplate(ocpChannel, DEFAULT_LANGUAGE);
            aggregateTemplate = getAggregateMessageTemplate(ocpChannel, DEFAULT_LANGUAGE);
        }
        log.info("build aggregator, channelId={}, recover={}, waitSeconds={}, intervalSeconds={}, groupByLabels={}",
                ocpChannel.getId(), recover, waitSeconds, intervalSeconds, groupByLabels);
        // A null wait or interval can only come from defaults that were set to null, and it
        // becomes 0.
        return new GroupChannelAggregator(ocpChannel, recover,
                waitSeconds == null ? 0 : waitSeconds,
                intervalSeconds == null ? 0 : intervalSeconds,
                groupByLabels, labelsProcessor, resolveTimeoutSecondsFunction, singleTemplate, aggregateTemplate);
    }

    /**
     * Returns what PropertyI18nHelper gives for the language's locale; no fallback is applied at
     * this step.
     */
    public static String getMessageTemplate(OcpChannel channel, String language) {
        return PropertyI18nHelper.getProperty(channel.getMessageTemplateI18n(), MESSAGE_TEMPLATE,
                PropertyI18nHelper.getLocale(language));
    }

    /**
     * Falls back to the single message template when the channel has no aggregation template.
     */
    public static String getAggregateMessageTemplate(OcpChannel channel, String language) {
        String template = PropertyI18nHelper.getProperty(channel.getAggregationMessageTemplateI18n(),
                AGGREGATION_MESSAGE_TEMPLATE, PropertyI18nHelper.getLocale(language));
        // An empty or null aggregation template both fall back, since isNotEmpty treats them
        // alike.
        return StringUtils.isNotEmpty(template) ? template : getMessageTemplate(channel, language);
    }

    /**
     * The channel's own recover template, else the default one from the resolver, else the
     * message template.
     */
    public static String getRecoverMessageTemplate(OcpChannel channel, String language,
            Function<String, String> recoverTemplateResolver) {
        String template = PropertyI18nHelper.getProperty(channel.getRecoverMessageTemplateI18n(),
                RECOVER_MESSAGE_TEMPLATE, PropertyI18nHelper.getLocale(language));
        if (StringUtils.isNotEmpty(template)) {
            return template;
        }
        // Second step of the chain: the default recover template from the resolver, consulted only
        // when the channel has no recover template of its own.
        template = resolve(recoverTemplateResolver, RECOVER_MESSAGE_TEMPLATE_KEY);
        return StringUtils.isNotEmpty(template) ? template : getMessageTemplate(channel, language);
    }

    /**
     * The channel's own recover aggregation template, else the default one from the resolver,
     * else the recover template.
     */
    public static String getRecoverAggregateMessageTemplate(OcpChannel channel, String language,
            Function<String, String> recoverTemplateResolver) {
        String template = PropertyI18nHelper.getProperty(channel.getRecoverAggregationMessageTemplateI18n(),
                RECOVER_AGGREGATION_MESSAGE_TEMPLATE, PropertyI18nHelper.getLocale(language));
        if (StringUtils.isNotEmpty(template)) {
            return template;
        }
        template = resolve(recoverTemplateResolver, RECOVER_AGGREGATION_MESSAGE_TEMPLATE_KEY);
        // The last step delegates to getRecoverMessageTemplate. A channel with no recover
        // templates at all therefore ends at the resolver's single recover template, or failing
        // that the plain message template.
        return StringUtils.isNotEmpty(template) ? template
                : getRecoverMessageTemplate(channel, language, recoverTemplateResolver);
    }

    /**
     * Returns null when there is no resolver, when it throws, or when it echoes the key back. Each
     * of these lets the caller move on to its next template.
     */
    private static String resolve(Function<String, String> resolver, String key) {
        if (resolver == null) {
            return null;
        }
        try {
            String template = resolver.apply(key);
            // A message source that echoes unknown keys gives the key back: treat it as missing.
            return key.equals(template) ? null : template;
        } catch (Exception e) {
            // The exception is logged at debug and swallowed, so a failing resolver does not stop
            // an aggregator from being built.
            log.debug("resolve template failed, key={}", key, e);
            return null;
        }
    }
}
