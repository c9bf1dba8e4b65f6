package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Envelope of a successful API response: the HTTP status, the trace id and duration of the request,
 * the time and the answering server.
 */
@Data
@NoArgsConstructor
public class OcpSuccessResponse {

    private Integer status;
    private Boolean successful;
    private String traceId;

    /**
     * Milliseconds the request has taken.
     */
    private Long duration;

    private OffsetDateTime timestamp;
    private String server;

    public OcpSuccessResponse traceId(String traceId) {
        this.traceId = traceId;
        return this;
    }
}
