package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.springframework.http.HttpStatus;

/**
 * The current user may not do what was asked (HTTP 403).
 */
public class AuthorizationException extends OcpException {

    public AuthorizationException(ErrorCodes errorCode, Object... args) {
        super(HttpStatus.FORBIDDEN, errorCode, args);
    }
}
