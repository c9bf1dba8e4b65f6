/*
 * Runs labels through two paths. The single-alarm path copies the labels, runs locale detection
 * with a shared callback, and then localizes the copy for the given language tag. The group path
 * copies and enriches each alarm's labels, merges them into one map, and then overwrites
 * alarm_resource_tags with a distinct, pipe-joined list. The create factory builds the date-time
 * converter from the system default time zone, and the constructor creates the merger, localizer
 * and enricher once for reuse on every call.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.configuration.SystemConfiguration;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.utils.DateTimeConverter;
import com.veldevel.ocp.alarm.utils.StringSizeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;

public class LabelsProcessor {

    private final LabelsMerger labelsMerger;
    private final LabelsL10n labelsL10n;
    private final LabelsRicher labelsRicher;
    /**
     * One callback instance is created with the processor and passed to every detection call.
     */
    private final LabelsL10nLocaleCallBack labelsL10nLocaleCallBack = new LabelsL10nLocaleCallBack();

    public static LabelsProcessor create(AlarmConfigurationManager configurationManager, MessageSource messageSource) {
        LabelsConfiguration labelsConfiguration = configurationManager.getLabelsConfiguration();
        SystemConfiguration systemConfiguration = configurationManager.getSystemConfiguration();
        DateTimeConverter dateTimeConverter = new DateTimeConverter(systemConfiguration.getDefaultTimeZone());
        return new LabelsProcessor(labelsConfiguration, systemConfiguration, dateTimeConverter, configurationManager,
                messageSource);
    }

    public LabelsProcessor(LabelsConfiguration labelsConfiguration, SystemConfiguration systemConfiguration,
            DateTimeConverter dateTimeConverter, AlarmConfigurationManager configurationManager,
            MessageSource messageSource) {
        labelsMerger = new LabelsMerger(labelsConfiguration.getMerge());
        labelsL10n = new LabelsL10n(labelsConfiguration.getL10n(), dateTimeConverter, configurationManager,
                messageSource);
        labelsRicher = new LabelsRicher(labelsConfiguration, systemConfiguration);
    }

    public OcpLabels process(OcpLabels inLabels, String languageTag) {
        // Work happens on a copy so that detection and localization never write into the caller's
        // map.
        OcpLabels labels = copyLabels(inLabels);
        // Detection runs on the copy before localization reads it.
        LocaleDetector.detect(PropertyI18nHelper.getLocale(languageTag), labels, labelsL10nLocaleCallBack);
        labelsL10n.l10n(labels, languageTag);
        return labels;
    }

    public OcpLabels process(String groupByKey, List<OcpAlarm> alarms) {
        List<OcpLabels> multiLabels = new ArrayList<>();
        for (OcpAlarm alarm : alarms) {
            // Each alarm's labels are copied first because enrich writes directly into the map it
            // receives.
            multiLabels.add(labelsRicher.enrich(alarm, copyLabels(alarm.getLabels())));
        }

        OcpLabels ocpLabels = labelsMerger.mergeLabels(groupByKey, multiLabels);
        // This replaces whatever mergeLabels produced for this key, including the default comma
        // join.
        ocpLabels.put("alarm_resource_tags", mergeResourceTags(multiLabels, "alarm_resource_tags"));
        return ocpLabels;
    }

    private String mergeResourceTags(List<OcpLabels> multiLabels, String labelKey) {
        // Each value is trimmed, and a blank value becomes null and is dropped, as is the "-"
        // placeholder; the first occurrence of a value keeps its place. For " a ", "-", "b", "a"
        // the result is "a|b", and with nothing left the result is "-".
        List<String> resourceTags = multiLabels.stream()
                .map(labels -> StringUtils.trimToNull(labels.get(labelKey)))
                .filter(Objects::nonNull)
                .filter(value -> !"-".equals(value))
                .distinct()
                .collect(Collectors.toList());
        if (resourceTags.isEmpty()) {
            return "-";
        }
        String merged = String.join("|", resourceTags);
        // The joined text is capped at 2048 characters by StringSizeUtils.
        return StringSizeUtils.fixIfOverSize(merged, 2048);
    }

    /**
     * The copy is shallow and made key by key into a new OcpLabels; a null labels argument fails
     * here.
     */
    public OcpLabels copyLabels(OcpLabels labels) {
        OcpLabels cpLabels = new OcpLabels();
        for (String key : labels.keySet()) {
            cpLabels.put(key, labels.get(key));
        }
        return cpLabels;
    }
}
