/*
 * Fills a success response with HTTP 200, the success flag, the current trace id and duration, the
 * current time, and the local IP of this host.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpSuccessResponse;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.trace.TraceUtils;

import java.time.OffsetDateTime;

import org.springframework.http.HttpStatus;

public class OcpAlarmDtoBuilder {

    /**
     * Looked up once when the class loads and shared by every response.
     */
    private static final String server = HostUtils.getLocalIp();

    public static OcpSuccessResponse buildSuccess() {
        return buildSuccess(new OcpSuccessResponse());
    }

    /**
     * Mutates and returns the given object, so a subclass response keeps its own type for the
     * caller.
     */
    public static <T extends OcpSuccessResponse> T buildSuccess(T response) {
        response.setStatus(HttpStatus.OK.value());
        response.setSuccessful(true);
        response.traceId(TraceUtils.getTraceId());
        response.setDuration(TraceUtils.getDuration());
        response.setTimestamp(OffsetDateTime.now());
        response.setServer(server);
        return response;
    }
}
