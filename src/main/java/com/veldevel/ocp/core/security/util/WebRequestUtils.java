package com.veldevel.ocp.core.security.util;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Helpers about the HTTP request the current thread serves.
 */
public final class WebRequestUtils {

    private WebRequestUtils() {}

    /**
     * Whether the current thread is serving a servlet request.
     */
    public static boolean isServletServerRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes;
    }

    /**
     * The address the request was sent to, up to the context path: {@code scheme://host[:port][/context]}.
     */
    public static String getRequestAddress(HttpServletRequest request) {
        return ServletUriComponentsBuilder.fromContextPath(request).build().toUriString();
    }
}
