package com.veldevel.ocp.core.i18n;

import java.util.Arrays;
import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.HttpStatus;

/**
 * Error codes of the platform. Each code has a message in the bundle under {@link #getKey()}, with
 * the arguments the thrower passes as {0}, {1}, ..., and the HTTP status it stands for when no
 * exception type fixes one.
 */
public enum ErrorCodes {

    ALARM_ALARM_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_CANNOT_DELETE_BUILT_IN_GROUP(HttpStatus.BAD_REQUEST),
    ALARM_CANNOT_DELETE_BUILT_IN_RULE(HttpStatus.BAD_REQUEST),
    ALARM_CANNOT_DELETE_DEFAULT_CHANNEL(HttpStatus.BAD_REQUEST),
    ALARM_CANNOT_RENAME_BUILT_IN_GROUP(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_AGGREGATE_INTERVAL_NOT_IN_RANGE(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_AGGREGATE_REPEAT_INTERVAL_NOT_IN_RANGE(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_AGGREGATE_WAIT_TOO_LARGE(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_INVALID_WITH_EMPTY_PROPERTY(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SAME_NAME_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_CONTENT_IS_EMPTY(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_FILENAME_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_FILENAME_IS_DIRECTORY(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_FILENAME_IS_EMPTY(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_FILENAME_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_FILENAME_TRY_READ_FAILED(HttpStatus.BAD_REQUEST),
    ALARM_CHANNEL_SCRIPT_PROGRAM_UNSUPPORTED(HttpStatus.BAD_REQUEST),
    ALARM_DUPLICATE_METRICS_FOR_APPTYPE_SCOPE(HttpStatus.BAD_REQUEST),
    ALARM_DUPLICATE_RULE(HttpStatus.BAD_REQUEST),
    ALARM_DURATION_LESS_THAN_EVALUATION(HttpStatus.BAD_REQUEST),
    ALARM_EVALUATION_INTERVAL_NOT_IN_RANGE(HttpStatus.BAD_REQUEST),
    ALARM_EXPRESSION_TOO_LONG(HttpStatus.BAD_REQUEST),
    ALARM_FAILED_TO_CREATE_ALARM_EVENT(HttpStatus.BAD_REQUEST),
    ALARM_FAILED_TO_CREATE_ALARM_GROUP(HttpStatus.BAD_REQUEST),
    ALARM_FILTER_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_FILTER_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_GROUP_CLONE_REQUIRE_NEW_NAME(HttpStatus.BAD_REQUEST),
    ALARM_GROUP_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_GROUP_SAME_NAME_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_LEVEL_SHOULD_NOT_EQUAL(HttpStatus.BAD_REQUEST),
    ALARM_LOGSTAT_MULTI_METRICS_EXPRESSION_NOT_SUPPORT(HttpStatus.BAD_REQUEST),
    ALARM_LOG_KEYWORD_REGEXP_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_METRIC_ABSENT_FOR_APPTYPE_SCOPE(HttpStatus.BAD_REQUEST),
    ALARM_METRIC_DISABLED(HttpStatus.BAD_REQUEST),
    ALARM_METRIC_ID_NOT_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_METRIC_META_SAME_NAME_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_MULTI_EVALUATION_NOT_EQUAL(HttpStatus.BAD_REQUEST),
    ALARM_NOTIFY_RECIPIENT_ADDR_SOURCE_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_NOTIFY_SEND_TEST_MESSAGE_FAIL(HttpStatus.BAD_REQUEST),
    ALARM_NO_AUTHORITY(HttpStatus.FORBIDDEN),
    ALARM_RESOLVE_TIMEOUT_NOT_IN_RANGE(HttpStatus.BAD_REQUEST),
    ALARM_RESOLVE_TIMEOUT_SHOULD_BE_LARGER_THAN_EVALUATION_INTERVAL(HttpStatus.BAD_REQUEST),
    ALARM_RULE_EXPRESSION_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_RULE_NOT_EXIST(HttpStatus.BAD_REQUEST),
    ALARM_SUBSCRIBE_INVALID_GROUP_TEMPLATE(HttpStatus.BAD_REQUEST),
    ALARM_SUBSCRIBE_NOT_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_SUBSCRIBE_REFER_CHANNEL(HttpStatus.BAD_REQUEST),
    ALARM_SUBSCRIPTION_REFER_GROUP(HttpStatus.BAD_REQUEST),
    ALARM_TARGETS_APPTYPE_NOT_MATCH(HttpStatus.BAD_REQUEST),
    ALARM_TARGETS_INVALID(HttpStatus.BAD_REQUEST),
    ALARM_TEMPLATE_INVALID_VARIABLE_REFER(HttpStatus.BAD_REQUEST),
    ALARM_TEMPLATE_NOT_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_TEMPLATE_SAME_NAME_EXISTS(HttpStatus.BAD_REQUEST),
    ALARM_TYPE_TOO_LONG(HttpStatus.BAD_REQUEST),
    COMMON_ILLEGAL_ARGUMENT(HttpStatus.BAD_REQUEST),
    COMMON_NOT_FOUND(HttpStatus.NOT_FOUND),
    COMMON_UNEXPECTED(HttpStatus.INTERNAL_SERVER_ERROR);

    /**
     * Placeholders that a caller leaves without an argument are filled with this many empty
     * strings, so an optional trailing argument does not show as a raw "{n}".
     */
    private static final int MIN_FORMAT_ARGS = 8;

    /**
     * The application's message source, set when the {@link I18nService} bean is created.
     */
    private static volatile MessageSource messageSource;

    /**
     * Used before the application context exists (or without one): the same bundle read directly.
     */
    private static volatile MessageSource fallbackMessageSource;

    private final HttpStatus status;

    ErrorCodes(HttpStatus status) {
        this.status = status;
    }

    /**
     * The code reported to clients and stored in send responses.
     */
    public String getCode() {
        return name();
    }

    /**
     * The message bundle key of this code.
     */
    public String getKey() {
        return "error." + name();
    }

    public HttpStatus getStatus() {
        return status;
    }

    /**
     * The message of this code in the current locale, formatted with the arguments. Numbers are
     * written without grouping and classes by their simple name. A code without a message gives
     * its code followed by the arguments.
     */
    public String getMessage(Object... args) {
        Object[] formatArgs = formatArgs(args);
        Locale locale = LocaleContextHolder.getLocale();
        String message = source().getMessage(getKey(), formatArgs, null, locale);
        if (message == null) {
            return args == null || args.length == 0 ? getCode() : getCode() + " " + Arrays.toString(args);
        }
        // Strip what an empty optional argument leaves at the end, e.g. "not exist: ".
        return message.replaceAll("[\\s:,]+$", "");
    }

    static void setMessageSource(MessageSource source) {
        messageSource = source;
    }

    private static MessageSource source() {
        MessageSource source = messageSource;
        if (source != null) {
            return source;
        }
        if (fallbackMessageSource == null) {
            ResourceBundleMessageSource bundle = new ResourceBundleMessageSource();
            bundle.setBasename(I18nService.BASENAME);
            bundle.setDefaultEncoding("UTF-8");
            bundle.setFallbackToSystemLocale(false);
            fallbackMessageSource = bundle;
        }
        return fallbackMessageSource;
    }

    private static Object[] formatArgs(Object[] args) {
        int length = args == null ? 0 : args.length;
        Object[] result = new Object[Math.max(length, MIN_FORMAT_ARGS)];
        Arrays.fill(result, "");
        for (int i = 0; i < length; i++) {
            Object arg = args[i];
            if (arg instanceof Number) {
                result[i] = arg.toString();
            } else if (arg instanceof Class) {
                result[i] = ((Class<?>) arg).getSimpleName();
            } else {
                result[i] = String.valueOf(arg);
            }
        }
        return result;
    }
}
