package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * Settings of an HTTP channel. The URL, headers (one "Name: value" a line), proxy ("host:port")
 * and body are templates filled with the message variables.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class HTTPChannel {

    private String httpUrlTemplate;
    private String httpHeadersTemplate;
    private String httpProxy;
    private String httpBodyTemplate;

    /**
     * HTTP method, e.g. "POST".
     */
    private String httpMethod;
}
