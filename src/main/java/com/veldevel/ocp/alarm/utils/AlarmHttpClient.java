package com.veldevel.ocp.alarm.utils;

import com.veldevel.ocp.alarm.core.notification.OcpAlarmSendResponse;
import com.veldevel.ocp.alarm.helper.TemplateProcessor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends the HTTP requests of the webhook channels and turns the reply into a send response.
 */
@Slf4j
public final class AlarmHttpClient {

    /**
     * Connect and read limits of one request, equal to the default per-attempt send limit.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int SOCKET_TIMEOUT_MS = 10_000;

    private static final Set<String> METHODS_WITHOUT_BODY = Set.of("GET", "HEAD", "OPTIONS", "TRACE");

    private AlarmHttpClient() {}

    /**
     * A copy of the variables with every value URL-encoded in UTF-8 (a space as %20, so the value
     * fits a path as well as a query); null values stay null.
     */
    public static Map<String, String> urlEncodeVariablesValue(Map<String, String> variables) {
        Map<String, String> encoded = new HashMap<>();
        if (variables == null) {
            return encoded;
        }
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            String value = entry.getValue();
            encoded.put(entry.getKey(), value == null ? null
                    : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return encoded;
    }

    /**
     * Sends one request and never throws. The response message is the reply body, the code is the
     * HTTP status, and the send counts as successful for a 2xx status; a failure to send gives an
     * unsuccessful response whose message is the error.
     *
     * @param proxy "host:port" of an HTTP proxy, or empty for none
     * @param url the request URL
     * @param headerLines headers as "Name: value" lines; blank lines are skipped
     * @param body the request body, sent in UTF-8 by methods that carry one
     * @param httpMethod GET, POST, PUT, ...; empty means POST
     */
    public static OcpAlarmSendResponse handle(String proxy, String url, String[] headerLines, String body,
            String httpMethod) {
        OcpAlarmSendResponse response = OcpAlarmSendResponse.builder()
                .isSuccessful(false)
                .sendTime(OffsetDateTime.now())
                .build();
        try {
            HttpUriRequest request = buildRequest(proxy, url, headerLines, body, httpMethod);
            try (CloseableHttpClient client = HttpClients.createSystem();
                    CloseableHttpResponse httpResponse = client.execute(request)) {
                int status = httpResponse.getStatusLine().getStatusCode();
                String reply = httpResponse.getEntity() == null ? ""
                        : EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                response.setCode(String.valueOf(status));
                response.setMessage(reply);
                response.setSuccessful(status >= 200 && status < 300);
                log.debug("http send done, url={}, status={}, reply={}", url, status, reply);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("http send failed, url={}", url, e);
            response.setMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return response;
    }

    private static HttpUriRequest buildRequest(String proxy, String url, String[] headerLines, String body,
            String httpMethod) {
        String method = StringUtils.isBlank(httpMethod) ? "POST" : httpMethod.trim().toUpperCase(Locale.ROOT);
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS);
        if (StringUtils.isNotBlank(proxy)) {
            config.setProxy(HttpHost.create(proxy.trim()));
        }
        RequestBuilder builder = RequestBuilder.create(method)
                .setUri(url)
                .setConfig(config.build());
        if (headerLines != null) {
            for (String line : headerLines) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw new IllegalArgumentException("invalid http header line: " + line);
                }
                builder.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (body != null && !body.isEmpty() && !METHODS_WITHOUT_BODY.contains(method)) {
            // A Content-Type header from the lines wins over the entity's own.
            String contentType = TemplateProcessor.isJsonTemplate(body) ? "application/json" : "text/plain";
            builder.setEntity(new StringEntity(body, ContentType.create(contentType, StandardCharsets.UTF_8)));
        }
        return builder.build();
    }
}
