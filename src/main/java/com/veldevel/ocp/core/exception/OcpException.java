package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

/**
 * The platform's unchecked exception: an error code, its arguments and the HTTP status it maps to.
 * The message is the code's bundle message formatted with the arguments, in the locale of the
 * throwing thread. Without arguments, the cause's message (if any) is the only argument.
 */
public class OcpException extends RuntimeException {

    private final HttpStatus status;

    private final ErrorCodes errorCode;

    public OcpException(HttpStatus status, ErrorCodes errorCode, Object... args) {
        this(null, status, errorCode, args);
    }

    public OcpException(Throwable cause, HttpStatus status, ErrorCodes errorCode, Object... args) {
        super(errorCode.getMessage(effectiveArgs(cause, args)), cause);
        this.status = status;
        this.errorCode = errorCode;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public ErrorCodes getErrorCode() {
        return errorCode;
    }

    private static Object[] effectiveArgs(Throwable cause, Object[] args) {
        if ((args == null || args.length == 0) && cause != null) {
            return new Object[] {cause.getMessage() != null ? cause.getMessage() : cause.toString()};
        }
        return args == null ? new Object[0] : args;
    }
}
