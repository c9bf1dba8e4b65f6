/*
 * Turns alarm labels into readable values in place. Enum-valued labels listed in
 * LabelsL10nConfiguration are looked up in the MessageSource under their prefix plus the raw
 * value. Labels named as time labels are passed through DateTimeConverter.adjustTextZone. l10n
 * overwrites enum values with their translation. l10nSomeLabels instead leaves the raw value and
 * adds lower-cased "label_lang" and "label_native" entries. Both mutate and return the same labels
 * object.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.LabelsL10nConfiguration;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.utils.DateTimeConverter;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.context.MessageSource;

/**
 * l10n a label means to change it into a human-readable label, often include the following operation:
 * <li>1. enum l10n</li>
 * <li>2. time label enum</li>
 */
public class LabelsL10n {

    private final LabelsL10nConfiguration l10nConfiguration;

    private final DateTimeConverter dateTimeConverter;

    private final AlarmConfigurationManager alarmConfigurationManager;

    private final MessageSource messageSource;

    /**
     * The configuration, its time-label set and the converter are required. The message source and
     * configuration manager are stored as given without checks.
     */
    public LabelsL10n(final LabelsL10nConfiguration l10nConfiguration,
            final DateTimeConverter dateTimeConverter,
            final AlarmConfigurationManager alarmConfigurationManager,
            final MessageSource messageSource) {
        Validate.notNull(l10nConfiguration, "l10nConfiguration is null");
        Validate.notNull(l10nConfiguration.getTimes(), "times is null");
        Validate.notNull(dateTimeConverter, "dateTimeConverter is null");
        this.l10nConfiguration = l10nConfiguration;
        this.dateTimeConverter = dateTimeConverter;
        this.alarmConfigurationManager = alarmConfigurationManager;
        this.messageSource = messageSource;
    }

    /**
     * Lang is not checked here. Enum labels are translated first, then time labels are adjusted,
     * both on the passed object.
     */
    public OcpLabels l10n(final OcpLabels labels,
            String lang) {
        Validate.notEmpty(labels, "labels is null or empty");
        l10nEnumLabels(labels, lang);
        l10nTimeLabels(labels);
        return labels;
    }

    /**
     * Unlike l10n, an empty lang fails fast because it becomes part of the added keys.
     */
    public OcpLabels l10nSomeLabels(final OcpLabels labels,
            String lang) {
        Validate.notEmpty(labels, "labels is null or empty");
        Validate.notEmpty(lang, "language is null or empty");
        l10nEnumLabelsWithLang(labels, lang);
        l10nTimeLabels(labels);
        return labels;
    }

    private void l10nEnumLabelsWithLang(final OcpLabels labels,
            String lang) {
        // Matching keys are copied into a separate set first, so the loop can add entries to
        // labels without touching the key set it iterates.
        Set<String> enumLabels = labels.keySet()
                .stream()
                .filter(l10nConfiguration.getEnumsLabelSet()::contains)
                .collect(Collectors.toSet());
        for (String label : enumLabels) {
            String i18nKeyPrefix = l10nConfiguration.getI18nKeyPrefixByLabel(label);
            // A label listed as an enum but without a key prefix is skipped.
            if (i18nKeyPrefix == null) {
                continue;
            }
            String originValue = labels.get(label);
            String i18nKey = i18nKeyPrefix + originValue;
            String value = resolveI18n(lang, i18nKey);
            if (StringUtils.isNotEmpty(value)) {
                // For example, label "level" with lang "zh_CN" adds "level_zh_cn" holding the
                // translation and "level_native" holding the raw value. Nothing is added when no
                // translation resolves.
                labels.put(String.format("%s_%s", label, lang).toLowerCase(), value);
                labels.put(String.format("%s_%s", label, "native").toLowerCase(), originValue);
            }
        }
    }

    private void l10nEnumLabels(final OcpLabels labels,
            String lang) {
        Set<String> enumLabels = labels.keySet()
                .stream()
                .filter(l10nConfiguration.getEnumsLabelSet()::contains)
                .collect(Collectors.toSet());
        for (String label : enumLabels) {
            String i18nKeyPrefix = l10nConfiguration.getI18nKeyPrefixByLabel(label);
            if (i18nKeyPrefix == null) {
                continue;
            }
            String originValue = labels.get(label);
            String i18nKey = i18nKeyPrefix + originValue;
            String value = resolveI18n(lang, i18nKey);
            if (StringUtils.isNotEmpty(value)) {
                // The raw value is replaced only when a non-empty translation resolves. Otherwise
                // it stays unchanged.
                labels.put(label, value);
            }
        }
    }

    /**
     * The default message is null, so for an unknown key Spring's MessageSource returns null
     * instead of throwing. Callers treat that as "no translation".
     */
    private String resolveI18n(String lang, String key) {
        return messageSource.getMessage(key, null, null, PropertyI18nHelper.getLocale(lang));
    }

    /**
     * Every label named in the configured time set is rewritten with the zone-adjusted text.
     */
    private void l10nTimeLabels(final OcpLabels labels) {
        Set<String> timeLabels = labels.keySet()
                .stream()
                .filter(l10nConfiguration.getTimes()::contains)
                .collect(Collectors.toSet());
        for (String label : timeLabels) {
            String value = dateTimeConverter.adjustTextZone(labels.get(label));
            labels.put(label, value);
        }
    }

}
