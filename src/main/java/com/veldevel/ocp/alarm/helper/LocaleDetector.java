package com.veldevel.ocp.alarm.helper;

import java.util.Locale;

/**
 * Dispatches work to the branch of a supported locale: simplified Chinese, US English,
 * traditional Chinese or Japanese.
 */
public final class LocaleDetector {

    private LocaleDetector() {}

    /**
     * One branch per supported locale, plus one for any other locale.
     */
    public interface LocaleCallBack<T, R> {
        R onCH(T t);

        R onUS(T t);

        R onTW(T t);

        R onJP(T t);

        R onUnknown(T t);
    }

    /**
     * Calls the branch of the locale: Chinese of Taiwan, Hong Kong or Macao, or in traditional
     * script, goes to onTW, other Chinese to onCH, any English to onUS, Japanese to onJP, and
     * everything else (null too) to onUnknown.
     */
    public static <T, R> R detect(Locale locale, T t, LocaleCallBack<T, R> callBack) {
        if (locale == null) {
            return callBack.onUnknown(t);
        }
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)
                    || "Hant".equals(locale.getScript())) {
                return callBack.onTW(t);
            }
            return callBack.onCH(t);
        }
        if ("en".equals(language)) {
            return callBack.onUS(t);
        }
        if ("ja".equals(language)) {
            return callBack.onJP(t);
        }
        return callBack.onUnknown(t);
    }

    /**
     * Calls every locale branch in the order onCH, onUS, onTW, onJP.
     */
    public static <T> void processAllLocale(T t, LocaleCallBack<T, ?> callBack) {
        callBack.onCH(t);
        callBack.onUS(t);
        callBack.onTW(t);
        callBack.onJP(t);
    }
}
