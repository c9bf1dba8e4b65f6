package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the per-locale maps of i18n fields from stored JSON and message keys, and copies the
 * per-locale template properties of a channel request into the channel.
 */
public final class AlarmI18nHelper {

    /**
     * The supported locales, in the order they are filled.
     */
    private static final List<Locale> LOCALES = Arrays.asList(Locale.CHINA, Locale.US, Locale.TAIWAN, Locale.JAPAN);

    private AlarmI18nHelper() {}

    /**
     * The stored per-locale values, with the locales they lack filled from the message key (when
     * there is a key and a resolver). "{}" therefore means: follow the key in every locale.
     *
     * @param json the stored map as JSON, may be blank
     * @param i18nKey the message key of the default text, may be blank
     * @param property the property name, e.g. "name"
     * @param resolver resolves a key in a locale, may be null
     */
    public static Map<String, String> resolveI18nField(String json, String i18nKey, String property,
            BiFunction<String, Locale, String> resolver) {
        Map<String, String> properties = PropertyI18nHelper.getProperties(json);
        Map<String, String> defaults = buildI18nMapFromKey(i18nKey, property, resolver);
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            if (StringUtils.isEmpty(properties.get(entry.getKey()))) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }

    /**
     * The per-locale values of the message key; locales the key has no text in are left out.
     */
    public static Map<String, String> buildI18nMapFromKey(String i18nKey, String property,
            BiFunction<String, Locale, String> resolver) {
        Map<String, String> properties = new HashMap<>();
        if (StringUtils.isBlank(i18nKey) || resolver == null) {
            return properties;
        }
        for (Locale locale : LOCALES) {
            String value = resolver.apply(i18nKey, locale);
            if (StringUtils.isNotEmpty(value)) {
                PropertyI18nHelper.updateProperties(properties, property, value, locale);
            }
        }
        return properties;
    }

    /**
     * Copies the non-empty values of props ("name", "messageTemplate", "aggregationMessageTemplate",
     * "recoverMessageTemplate", "recoverAggregationMessageTemplate") into the channel's i18n maps
     * under propsLocale. The name is taken only for locales other than the request's, whose name
     * is the channel's own name field.
     */
    public static void setTemplateProperties(OcpChannel channel, Map<String, String> props, Locale propsLocale,
            Locale requestLocale) {
        if (channel == null || props == null || props.isEmpty()) {
            return;
        }
        if (!PropertyI18nHelper.getLocaleLanguage(propsLocale)
                .equals(PropertyI18nHelper.getLocaleLanguage(requestLocale))) {
            setProperty(props.get("name"), channel::getNameI18n, channel::setNameI18n, "name", propsLocale);
        }
        setProperty(props.get("messageTemplate"), channel::getMessageTemplateI18n,
                channel::setMessageTemplateI18n, "message_template", propsLocale);
        setProperty(props.get("aggregationMessageTemplate"), channel::getAggregationMessageTemplateI18n,
                channel::setAggregationMessageTemplateI18n, "aggregation_message_template", propsLocale);
        setProperty(props.get("recoverMessageTemplate"), channel::getRecoverMessageTemplateI18n,
                channel::setRecoverMessageTemplateI18n, "recover_message_template", propsLocale);
        setProperty(props.get("recoverAggregationMessageTemplate"),
                channel::getRecoverAggregationMessageTemplateI18n,
                channel::setRecoverAggregationMessageTemplateI18n, "recover_aggregation_message_template",
                propsLocale);
    }

    private static void setProperty(String value, Supplier<Map<String, String>> getter,
            Consumer<Map<String, String>> setter, String property, Locale locale) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        Map<String, String> map = getter.get();
        if (map == null) {
            map = new HashMap<>();
            setter.accept(map);
        }
        PropertyI18nHelper.updateProperties(map, property, value, locale);
    }
}
