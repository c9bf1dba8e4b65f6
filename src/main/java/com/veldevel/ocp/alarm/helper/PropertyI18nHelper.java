package com.veldevel.ocp.alarm.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Per-locale values of a property kept in one map (and stored as one JSON object), under keys
 * "property_language", e.g. "name_zh_CN", "name_en_US", "name_zh_TW" and "name_ja_JP". Locales
 * are folded onto the four supported ones the way {@link LocaleDetector} does; any other locale
 * counts as zh_CN.
 */
public final class PropertyI18nHelper {

    public static final String ZH_CN = "zh_CN";
    public static final String EN_US = "en_US";
    public static final String ZH_TW = "zh_TW";
    public static final String JA_JP = "ja_JP";

    /**
     * Fallback order when the wanted locale has no value.
     */
    private static final List<Locale> FALLBACK_LOCALES =
            Arrays.asList(Locale.CHINA, Locale.US, Locale.TAIWAN, Locale.JAPAN);

    private static final LocaleDetector.LocaleCallBack<Void, String> LANGUAGE_OF =
            new LocaleDetector.LocaleCallBack<Void, String>() {
                @Override
                public String onCH(Void t) {
                    return ZH_CN;
                }

                @Override
                public String onUS(Void t) {
                    return EN_US;
                }

                @Override
                public String onTW(Void t) {
                    return ZH_TW;
                }

                @Override
                public String onJP(Void t) {
                    return JA_JP;
                }

                @Override
                public String onUnknown(Void t) {
                    return ZH_CN;
                }
            };

    private PropertyI18nHelper() {}

    /**
     * The key of the property in the locale, e.g. ("name", Locale.US) gives "name_en_US".
     */
    public static String i18nPropertyFormat(String property, Locale locale) {
        return property + "_" + getLocaleLanguage(locale);
    }

    /**
     * The supported language tag of the locale: "zh_CN", "en_US", "zh_TW" or "ja_JP".
     */
    public static String getLocaleLanguage(Locale locale) {
        return LocaleDetector.detect(locale, null, LANGUAGE_OF);
    }

    /**
     * The locale of a tag such as "zh_CN", "zh-CN" or "en_US"; a blank or unreadable tag gives
     * zh_CN.
     */
    public static Locale getLocale(String languageTag) {
        if (StringUtils.isBlank(languageTag)) {
            return Locale.CHINA;
        }
        Locale locale = Locale.forLanguageTag(languageTag.trim().replace('_', '-'));
        return StringUtils.isEmpty(locale.getLanguage()) ? Locale.CHINA : locale;
    }

    /**
     * The value of the property in the locale, or null.
     */
    public static String getProperty(Map<String, String> properties, String property, Locale locale) {
        if (properties == null) {
            return null;
        }
        return properties.get(i18nPropertyFormat(property, locale));
    }

    /**
     * The non-empty value in the locale, else the first non-empty value of the other locales
     * (zh_CN, en_US, zh_TW, ja_JP), else null.
     */
    public static String getPropertyOrAnyDefault(Map<String, String> properties, String property, Locale locale) {
        return getPropertyOrAnyDefault(properties, property, Collections.singletonList(locale));
    }

    /**
     * The first non-empty value of the locales in the given order, else of any locale, else null.
     */
    public static String getPropertyOrAnyDefault(Map<String, String> properties, String property,
            List<Locale> locales) {
        if (properties == null) {
            return null;
        }
        for (Locale locale : locales) {
            String value = getProperty(properties, property, locale);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        for (Locale locale : FALLBACK_LOCALES) {
            String value = getProperty(properties, property, locale);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Whether the map holds a key for the property in the locale.
     */
    public static boolean containProperty(Map<String, String> properties, String property, Locale locale) {
        return properties != null && properties.containsKey(i18nPropertyFormat(property, locale));
    }

    /**
     * Sets the property's value in the locale; a null map or value changes nothing.
     */
    public static void updateProperties(Map<String, String> properties, String property, String value,
            Locale locale) {
        if (properties == null || value == null) {
            return;
        }
        properties.put(i18nPropertyFormat(property, locale), value);
    }

    /**
     * Sets the property's value in the locale (on a new map when the given one is null) and
     * returns the map as JSON.
     */
    public static String updatePropertiesJson(Map<String, String> properties, String property, String value,
            Locale locale) {
        Map<String, String> map = properties == null ? new HashMap<>() : properties;
        updateProperties(map, property, value, locale);
        return JsonUtils.toJsonString(map);
    }

    /**
     * The map stored as JSON; blank text gives an empty map. The result can be changed.
     */
    public static Map<String, String> getProperties(String json) {
        Map<String, String> map = JsonUtils.fromJsonToType(json,
                new TypeReference<LinkedHashMap<String, String>>() {}.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }
}
