package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

/**
 * An argument the platform cannot accept (HTTP 400). Unlike {@link java.lang.IllegalArgumentException}, it
 * carries an error code.
 */
public class IllegalArgumentException extends OcpException {

    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.BAD_REQUEST, errorCode, args);
    }

    public IllegalArgumentException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, HttpStatus.BAD_REQUEST, errorCode, args);
    }
}
