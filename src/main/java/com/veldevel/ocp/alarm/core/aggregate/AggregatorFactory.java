/*
 * Builds and refreshes per-channel alarm aggregators. refresh loads the alarm channels, wraps each
 * in a ChannelConfig and hands the list to the inherited refresh. The creation function given to
 * the superclass turns one ChannelConfig into an AlarmChannelAggregator that pairs a normal
 * aggregator with a recovery aggregator. Each of the two is chosen by its own enable flag on the
 * channel: an aggregating builder when the flag is on, otherwise a direct sender or a
 * recovery-message aggregator. The aggregate configuration and services are captured once at
 * construction and shared by each aggregator the function creates.
 */
package com.veldevel.ocp.alarm.core.aggregate;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.configuration.AggregateConfiguration;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.service.OcpAlarmChannelService;
import com.veldevel.ocp.alarm.service.OcpAlarmDetectRuleService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.alarm.utils.factory.VersionalProductFactory;
import com.veldevel.ocp.core.i18n.I18nService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class AggregatorFactory extends VersionalProductFactory<ChannelConfig, AlarmChannelAggregator> {

    /**
     * Field-injected, unlike the constructor arguments, so refresh() needs Spring to have set it;
     * refreshChannels does not use it.
     */
    @Autowired
    private OcpAlarmChannelService ocpAlarmChannelService;

    @Autowired
    public AggregatorFactory(AlarmConfigurationManager configurationManager,
            LabelsProcessor labelsProcessor,
            OcpAlarmRuleService alarmRuleService,
            OcpAlarmDetectRuleService ocpAlarmDetectRuleService,
            I18nService i18nService) {
        // The aggregate configuration is read once here and then delegated, because the derived
        // value must exist before the superclass constructor receives the creation lambda.
        this(configurationManager.getAlarmConfiguration().getAggregate(),
                labelsProcessor, alarmRuleService, ocpAlarmDetectRuleService, i18nService);
    }

    private AggregatorFactory(AggregateConfiguration aggregateConfiguration,
            LabelsProcessor labelsProcessor,
            OcpAlarmRuleService alarmRuleService,
            OcpAlarmDetectRuleService ocpAlarmDetectRuleService,
            I18nService i18nService) {
        // The lambda builds one aggregator from a channel config using the collaborators captured
        // here.
        super(config -> createAggregator(config, aggregateConfiguration, labelsProcessor, alarmRuleService,
                ocpAlarmDetectRuleService, i18nService));
    }

    private static AlarmChannelAggregator createAggregator(ChannelConfig channelConfig,
            AggregateConfiguration aggregateConfiguration,
            LabelsProcessor labelsProcessor,
            OcpAlarmRuleService alarmRuleService,
            OcpAlarmDetectRuleService ocpAlarmDetectRuleService,
            I18nService i18nService) {
        OcpChannel ocpChannel = channelConfig.getConfig();
        log.info("createAggregator, channelId={}, channelName={}", ocpChannel.getId(), ocpChannel.getName());

        // Detect rules are fetched once per channel build and shared by both aggregators; the
        // timeout function below keeps using this same map rather than fetching again.
        Map<String, List<OcpAlarmDetectRule>> detectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRules();

        IChannelAggregator channelAggregator = create(
                ocpChannel.getAggregationEnabled(), detectRules, aggregateConfiguration,
                labelsProcessor, alarmRuleService, ocpChannel, false, i18nService);

        IChannelAggregator recoverChannelAggregator = create(
                ocpChannel.getRecoverAggregationEnabled(), detectRules, aggregateConfiguration,
                labelsProcessor, alarmRuleService, ocpChannel, true, i18nService);

        return AlarmChannelAggregator.builder()
                .versionTime(channelConfig.getVersionTime())
                .channelAggregator(channelAggregator)
                .recoverChannelAggregator(recoverChannelAggregator)
                .build();
    }

    private static IChannelAggregator create(
            Boolean isAggregationEnabled,
            Map<String, List<OcpAlarmDetectRule>> detectRules,
            AggregateConfiguration aggregateConfiguration,
            LabelsProcessor labelsProcessor,
            OcpAlarmRuleService alarmRuleService,
            OcpChannel ocpChannel, Boolean isRecover, I18nService i18nService) {
        // Validate.notNull throws NullPointerException, so a channel with a null aggregation or
        // recovery aggregation flag fails to build.
        Validate.notNull(isAggregationEnabled, "isAggregationEnabled is null");
        Validate.notNull(i18nService, "i18nService is null");

        Function<String, String> defaultRecoverTemplateResolver = defaultRecoverTemplateResolver(i18nService);
        IChannelAggregator channelAggregator;
        if (isAggregationEnabled) {
            channelAggregator = new ChannelAggregatorBuilder()
                    .withOcpChannel(ocpChannel)
                    .withRecover(isRecover)
                    .withDefaultAggregateConfiguration(aggregateConfiguration)
                    .withLabelsProcessor(labelsProcessor)
                    .withResolveTimeoutSecondsFunction((alarmTypes) -> {
                        // Maps each matching rule to its resolve timeout under the key
                        // templateId-alarmType, so template 12 with type cpu_high gives
                        // "12-cpu_high". A lookup exception is logged and, like an empty result,
                        // yields an empty map. Two rules with the same key make Collectors.toMap
                        // throw IllegalStateException.
                        List<OcpAlarmRule> alarmRules = null;
                        try {
                            alarmRules = alarmRuleService.getAlarmRules(alarmTypes, detectRules);
                        } catch (Exception e) {
                            log.info("alarm types resoled timeout exception ", e);
                        }
                        if (CollectionUtils.isEmpty(alarmRules)) {
                            return new HashMap<>();
                        }
                        return alarmRules.stream().collect(
                                Collectors.toMap(t -> String.format("%d-%s", t.getAlarmTemplateId(),
                                        t.getAlarmType()), OcpAlarmRule::getResolveTimeoutSeconds));
                    })
                    .withRecoverTemplateResolver(defaultRecoverTemplateResolver)
                    .build();
        } else {
            // Without aggregation, recovery messages go to a RecoverMessageAggregator using the
            // i18n template lookup, and normal messages go to a SendStraightlyAggregator with the
            // channel's zh_CN message template.
            channelAggregator = isRecover ? new RecoverMessageAggregator(ocpChannel, labelsProcessor,
                    defaultRecoverTemplateResolver) :
                    new SendStraightlyAggregator(ocpChannel, labelsProcessor, ChannelAggregatorBuilder
                            .getMessageTemplate(ocpChannel, "zh_CN"));
        }
        return channelAggregator;
    }

    private static Function<String, String> defaultRecoverTemplateResolver(I18nService i18nService) {
        // Looks the key up in simplified Chinese with no message arguments and no default message.
        return key -> i18nService.getMessage(key, null, null,
                Locale.SIMPLIFIED_CHINESE);
    }

    public void refresh() {
        List<OcpChannel> ocpChannels = ocpAlarmChannelService.listAll();
        refreshChannels(ocpChannels);
    }

    @VisibleForTesting
    public void refreshChannels(List<OcpChannel> ocpChannels) {
        // Wraps each channel in a ChannelConfig in list order; it is public so tests can pass
        // channels without the channel service.
        List<ChannelConfig> channelConfigs = ocpChannels.stream().map(ChannelConfig::new).collect(Collectors.toList());
        super.refresh(channelConfigs);
    }

}
