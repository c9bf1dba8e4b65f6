package com.veldevel.ocp.common.trace;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Starts a trace for each HTTP request: a trace id and the start time in the logging MDC, which
 * {@link TraceUtils} reads, removed when the request ends.
 */
@Component
public class TraceFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        MDC.put(TraceUtils.TRACE_ID_KEY, TraceUtils.newTraceId());
        MDC.put(TraceUtils.START_TIME_KEY, String.valueOf(System.currentTimeMillis()));
        try {
            chain.doFilter(request, response);
        } finally {
            MDC.remove(TraceUtils.TRACE_ID_KEY);
            MDC.remove(TraceUtils.START_TIME_KEY);
        }
    }
}
