/*
 * Fixes HTTP 400, whatever status the error code itself names; the parent builds the message.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

/**
 * A request that breaks a rule (HTTP 400).
 */
public class BadRequestException extends OcpException {

    public BadRequestException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.BAD_REQUEST, errorCode, args);
    }

    /**
     * With no arguments, the cause's message becomes the only format argument.
     */
    public BadRequestException(Throwable cause, ErrorCodes errorCode, Object... args) {
        super(cause, HttpStatus.BAD_REQUEST, errorCode, args);
    }
}
