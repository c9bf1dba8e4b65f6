/*
 * Turns a numeric alarm value and an English unit name into display text whose unit words depend
 * on a language code. getShownValue resolves the unit through AlarmUnit.fromValue and dispatches
 * on it. Time units are split into days, hours, minutes and smaller parts named from the
 * LANG_*_UNITS lists, and bytes are converted to MB and split into PB, TB and GB plus an MB
 * remainder. Percentages get a percent sign, and other values are just number-formatted. Every
 * number goes through one shared DecimalFormat, and the private getShownValue joins the non-zero
 * parts into the final string.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.AlarmUnit;
import com.veldevel.ocp.common.util.StringUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class AlarmUnitHelper {

    /**
     * Keyed by the same unit symbols as the other *_UNITS maps, with one entry per symbol.
     */
    public static final Map<String, String> ZH_CN_UNITS = new HashMap<String, String>() {
        {
            put("μs", "微秒");
            put("ms", "毫秒");
            put("s", "秒");
            put("times/s", "数量");
            put("%", "百分数");
            put("byte", "比特");
            put("MB", "兆比");
            put("GB", "GB");
        }
    };

    public static final Map<String, String> ZH_TW_UNITS = new HashMap<String, String>() {
        {
            put("μs", "微秒");
            put("ms", "毫秒");
            put("s", "秒");
            put("times/s", "數量");
            put("%", "百分數");
            put("byte", "比特");
            put("MB", "兆比");
            put("GB", "GB");
        }
    };

    public static final Map<String, String> EN_US_UNITS = new HashMap<String, String>() {
        {
            // The English names are taken from the AlarmUnit constants' toString.
            put("μs", AlarmUnit.Microsecond.toString());
            put("ms", AlarmUnit.Millisecond.toString());
            put("s", AlarmUnit.Second.toString());
            put("times/s", AlarmUnit.Integer.toString());
            put("%", AlarmUnit.Percentage.toString());
            put("byte", AlarmUnit.Byte.toString());
            put("MB", AlarmUnit.MB.toString());
            put("GB", AlarmUnit.GB.toString());
        }
    };

    public static final Map<String, String> JA_JP_UNITS = new HashMap<String, String>() {
        {
            put("μs", "マイクロ秒");
            put("ms", "ミリ秒");
            put("s", "秒");
            put("times/s", "数量");
            put("%", "百分率");
            put("byte", "バイト");
            put("MB", "MB");
            put("GB", "GB");
        }
    };

    /**
     * Each list runs from the largest unit down, and its last entry names the remainder unit:
     * entry i labels values[i] in the private getShownValue.
     */
    public static final Map<String, List<String>> LANG_SECONDS_UNITS = new HashMap<String, List<String>>() {
        {
            put("zh_CN", Arrays.asList("天", "小时", "分", "秒"));
            put("zh_TW", Arrays.asList("天", "小時", "分", "秒"));
            put("en_US", Arrays.asList("days", "hours", "mins", "secs"));
            put("ja_JP", Arrays.asList("日", "時間", "分", "秒"));
        }
    };

    /**
     * One more entry than the seconds lists, so the fourth whole part is seconds and the remainder
     * is milliseconds.
     */
    public static final Map<String, List<String>> LANG_MILLSECONDS_UNITS = new HashMap<String, List<String>>() {
        {
            put("zh_CN", Arrays.asList("天", "小时", "分", "秒", "毫秒"));
            put("zh_TW", Arrays.asList("天", "小時", "分", "秒", "毫秒"));
            put("en_US", Arrays.asList("days", "hours", "mins", "secs", "ms"));
            put("ja_JP", Arrays.asList("日", "時間", "分", "秒", "ミリ秒"));
        }
    };

    /**
     * Here whole milliseconds are the fifth part and microseconds the remainder.
     */
    public static final Map<String, List<String>> LANG_MICROSECONDS_UNITS = new HashMap<String, List<String>>() {
        {
            put("zh_CN", Arrays.asList("天", "小时", "分", "秒", "毫秒", "微秒"));
            put("zh_TW", Arrays.asList("天", "小時", "分", "秒", "毫秒", "微秒"));
            put("en_US", Arrays.asList("days", "hours", "mins", "secs", "ms", "μs"));
            put("ja_JP", Arrays.asList("日", "時間", "分", "秒", "ミリ秒", "マイクロ秒"));
        }
    };

    /**
     * The order matches the {petabyte, terabyte, gigabyte} array, with MB last as the remainder
     * unit; these labels do not vary by language.
     */
    public static final List<String> BYTES_UNITS = Arrays.asList("PB", "TB", "GB", "MB");

    /**
     * "#.###" gives at most three decimals and no trailing zeros, so 2.5 shows as "2.5" and
     * 1.23456 as "1.235".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    private static String formatNumber(Double value) {
        // DecimalFormat is not thread-safe, so the lock serializes use of the single shared
        // instance.
        synchronized (decimalFormat) {
            return decimalFormat.format(value);
        }
    }

    public static String getShownValue(String enUnitName, String lang, Double value) {
        AlarmUnit unit = AlarmUnit.fromValue(enUnitName);
        // An unrecognized unit name, for which fromValue returns null, shows only the bare number.
        if (unit == null) {
            return formatNumber(value);
        }
        switch (unit) {
            case Microsecond:
                return getMicrosecondsShownValue(lang, value);
            case Millisecond:
                return getMillisecondsShownValue(lang, value);
            case Second:
                return getSecondsShownValue(lang, value);
            case Byte:
                // The value is divided by 1024 twice to get MB, so 3145728 bytes become 3.0 MB and
                // show as "3 MB".
                return getMegaByteShownValue(lang, value / 1024 / 1024);
            case Percentage:
                return getPercentShownValue(lang, value);
            case Integer:
                return formatNumber(value);
            default:
                // Remaining units, such as MB or GB, show the number followed by the unit's
                // toString.
                return String.format("%s %s", formatNumber(value), unit.toString());
        }
    }

    public static String getPercentShownValue(String lang, Double value) {
        // lang is not used, and "%%" emits a literal percent sign, so 12.5 shows as "12.5 %".
        return String.format("%s %%", formatNumber(value));
    }

    public static String getSecondsShownValue(String lang, Double secondsValue) {
        // For 90061.5 s, days is 1, hours is 3661.5/3600 = 1, minutes is 61.5/60 = 1 and seconds
        // is 1.5, giving "1 days 1 hours 1 mins 1.5 secs" in en_US.
        int days = (int) (secondsValue / 86400);
        int hours = (int) ((secondsValue % 86400) / 3600);
        int minutes = (int) ((secondsValue % 3600) / 60);
        double seconds = secondsValue % 60;
        List<String> units = resolveTimeUnits(LANG_SECONDS_UNITS, lang);
        int[] values = new int[] {days, hours, minutes};
        return getShownValue(secondsValue, units, values, seconds);
    }

    public static String getMillisecondsShownValue(String lang, Double millisecondsValue) {
        // The whole seconds are truncated to int before splitting, so the fraction survives only
        // in milliseconds: 61500 ms gives 61 s and shows as "1 mins 1 secs 500 ms".
        int secondsValue = (int) (millisecondsValue / 1000);
        int days = secondsValue / 86400;
        int hours = secondsValue % 86400 / 3600;
        int minutes = secondsValue % 3600 / 60;
        int seconds = secondsValue % 60;
        double milliseconds = millisecondsValue % 1000;
        List<String> units = resolveTimeUnits(LANG_MILLSECONDS_UNITS, lang);
        int[] values = new int[] {days, hours, minutes, seconds};
        return getShownValue(millisecondsValue, units, values, milliseconds);

    }

    public static String getMicrosecondsShownValue(String lang, Double microsecondsValue) {
        // For 1500250 μs, this gives 1 s, then (int)(1500.25 % 1000) = 500 ms and a remainder of
        // 250 μs, which shows as "1 secs 500 ms 250 μs".
        int secondsValue = (int) (microsecondsValue / 1000000);
        int days = secondsValue / 86400;
        int hours = secondsValue % 86400 / 3600;
        int minutes = secondsValue % 3600 / 60;
        int seconds = secondsValue % 60;
        int milliseconds = (int) (microsecondsValue / 1000 % 1000);
        double microseconds = microsecondsValue % 1000;
        List<String> units = resolveTimeUnits(LANG_MICROSECONDS_UNITS, lang);
        int[] values = new int[] {days, hours, minutes, seconds, milliseconds};
        return getShownValue(microsecondsValue, units, values, microseconds);
    }


    public static String getMegaByteShownValue(String lang, Double megabyteValue) {
        // Each level divides by 1024 and keeps a remainder below 1024, while petabytes are not
        // wrapped: 1049600 MB is 1025 GB, which shows as "1 TB 1 GB" with no MB part.
        int gigabyte = (int) ((megabyteValue / 1024) % 1024);
        int terabyte = (int) ((megabyteValue / 1024 / 1024) % 1024);
        int petabyte = (int) ((megabyteValue / 1024 / 1024 / 1024));
        double megabyte = megabyteValue % 1024;
        List<String> units = BYTES_UNITS;
        int[] values = new int[] {petabyte, terabyte, gigabyte};
        return getShownValue(megabyteValue, units, values, megabyte);
    }

    private static List<String> resolveTimeUnits(Map<String, List<String>> unitsByLang, String lang) {
        List<String> units = unitsByLang.get(lang);
        // A null or unknown language falls back to the en_US lists.
        return units != null ? units : unitsByLang.get("en_US");
    }

    private static String getShownValue(Double originValue, List<String> units, int[] values,
            Double currentUnitValue) {
        if (CollectionUtils.isEmpty(units)) {
            // Without a units list, the original value is shown as a bare number.
            return formatNumber(originValue);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Zero parts are skipped even in the middle, so 1 day, 0 hours and 5 minutes show as
            // "1 days 5 mins".
            if (values[i] != 0) {
                sb.append(String.format("%d %s ", values[i], units.get(i)));
            }
        }
        // The remainder appears only when positive, labelled with the last unit name, so a zero or
        // negative remainder is left out.
        if (currentUnitValue > 0) {
            sb.append(String.format("%s %s", formatNumber(currentUnitValue), units.get(units.size() - 1)));
        }
        String displayValue = sb.toString();
        // If nothing was appended, as for an input of 0 seconds, the result is "0 secs"; otherwise
        // the trailing space is trimmed.
        return StringUtils.isEmpty(displayValue) ? String.format("0 %s", units.get(units.size() - 1)) : displayValue.trim();
    }
}
