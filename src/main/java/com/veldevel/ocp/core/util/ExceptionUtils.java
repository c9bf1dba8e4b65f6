package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

/**
 * Checks that throw the platform's exceptions, and stack trace text.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {}

    /**
     * Throws an {@link IllegalArgumentException} of the code unless the condition holds. The first
     * argument is the message, the others the offending values; they form the code's one
     * argument, e.g. "ruleType illegal: foo".
     */
    public static void illegalArgs(boolean condition, ErrorCodes errorCode, Object... args) {
        if (condition) {
            return;
        }
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException(errorCode);
        }
        String detail = String.valueOf(args[0]);
        if (args.length > 1) {
            detail += ": " + Arrays.stream(args, 1, args.length).map(String::valueOf)
                    .collect(Collectors.joining(", "));
        }
        throw new IllegalArgumentException(errorCode, detail);
    }

    /**
     * Throws an {@link OcpException} of the code, with the code's own HTTP status, unless the
     * condition holds.
     */
    public static void require(boolean condition, ErrorCodes errorCode, Object... args) {
        if (!condition) {
            throw new OcpException(errorCode.getStatus(), errorCode, args);
        }
    }

    /**
     * Always throws an {@link OcpException} of the code (HTTP 500) with the message and cause.
     */
    public static void throwException(ErrorCodes errorCode, String message, Throwable cause) {
        throw new OcpException(cause, HttpStatus.INTERNAL_SERVER_ERROR, errorCode, message);
    }

    /**
     * The throwable's stack trace, with its causes, as text.
     */
    public static String getFullStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
