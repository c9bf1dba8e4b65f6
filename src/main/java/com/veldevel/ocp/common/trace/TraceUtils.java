package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * The trace of the current request, kept in the logging MDC by {@link TraceFilter}: its id and
 * when it started.
 */
public final class TraceUtils {

    static final String TRACE_ID_KEY = "traceId";

    static final String START_TIME_KEY = "traceStartTime";

    private TraceUtils() {}

    /**
     * The trace id of the current request; outside a request, a new id.
     */
    public static String getTraceId() {
        String traceId = MDC.get(TRACE_ID_KEY);
        return traceId != null ? traceId : newTraceId();
    }

    /**
     * Milliseconds since the current request started; 0 outside a request.
     */
    public static Long getDuration() {
        String start = MDC.get(START_TIME_KEY);
        if (start == null) {
            return 0L;
        }
        return System.currentTimeMillis() - Long.parseLong(start);
    }

    static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
