package com.veldevel.ocp.core.i18n;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Message lookup over the application's {@link MessageSource} (the {@code messages} bundle). It also
 * hands that source to {@link ErrorCodes}, so exception messages come from the same bundle.
 */
@Service
public class I18nService {

    /**
     * Base name of the message bundle (Spring Boot's default {@code spring.messages.basename}).
     */
    static final String BASENAME = "messages";

    private final MessageSource messageSource;

    public I18nService(MessageSource messageSource) {
        this.messageSource = messageSource;
        ErrorCodes.setMessageSource(messageSource);
    }

    /**
     * Same contract as {@link MessageSource#getMessage(String, Object[], String, Locale)}: an unknown
     * key gives the default message, which may be null.
     */
    public String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
        return messageSource.getMessage(key, args, defaultMessage, locale);
    }

    /**
     * The message of the key in the current locale, formatted with the arguments; the key itself
     * when the bundle has no such message.
     */
    public String i18n(String key, Object... args) {
        return messageSource.getMessage(key, args, key, LocaleContextHolder.getLocale());
    }
}
