package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Resolves i18n keys stored in metadb rows (names and descriptions of metrics, templates and
 * variables) against the message bundle.
 */
@Component
public class I18nFieldResolver {

    private final MessageSource messageSource;

    public I18nFieldResolver(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * The text of the key in the locale; null for a blank or unknown key.
     */
    public String resolve(String key, Locale locale) {
        return resolve(key, locale, null);
    }

    /**
     * The text of the key in the locale; the default value for a blank or unknown key.
     */
    public String resolve(String key, Locale locale, String defaultValue) {
        if (StringUtils.isBlank(key)) {
            return defaultValue;
        }
        return messageSource.getMessage(key, null, defaultValue, locale);
    }
}
