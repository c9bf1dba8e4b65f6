/*
 * Sends an alarm as an HTTP request built from an HTTP channel's templates. The channel is
 * validated when the sender is created. send renders the URL, headers, proxy and body from the
 * variables map and hands them, with the channel's method, to AlarmHttpClient. Empty header, proxy
 * or body templates become empty strings.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.helper.ChannelValidator;
import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.model.HTTPChannel;
import com.veldevel.ocp.alarm.utils.AlarmHttpClient;
import com.veldevel.ocp.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class HttpSenderImpl implements IMessageSender {

    private final HTTPChannel httpChannel;

    /**
     * Validation runs once, at construction, so an invalid channel fails before any send is
     * attempted.
     */
    public HttpSenderImpl(HTTPChannel httpChannel) {
        this.httpChannel = httpChannel;
        ChannelValidator.validateHTTPChannel(httpChannel);
    }

    @Override
    public OcpAlarmSendResponse send(Map<String, String> variablesMap) {
        Validate.notNull(variablesMap);
        // Only the URL gets URL-encoded variable values. Headers get values with line breaks
        // replaced by spaces. Proxy and body substitute the values as given.
        String httpUrl = TemplateProcessor.replaceVariables(httpChannel.getHttpUrlTemplate(), AlarmHttpClient.urlEncodeVariablesValue(variablesMap));
        String httpHeader = StringUtils.isEmpty(httpChannel.getHttpHeadersTemplate()) ? "" : TemplateProcessor.replaceVariables(httpChannel.getHttpHeadersTemplate(), stripLineBreaks(variablesMap));
        // One header per line, accepting \n, \r\n or \r. Stripping line breaks from values first
        // keeps a single variable value from splitting into extra header lines. An empty header
        // text yields no headers.
        String[] headers = StringUtils.isEmpty(httpHeader) ? new String[0] : httpHeader.split("\n|\r\n|\r");
        String httpProxy = StringUtils.isEmpty(httpChannel.getHttpProxy()) ? "" : TemplateProcessor.replaceVariables(httpChannel.getHttpProxy(), variablesMap);
        String httpBody = StringUtils.isEmpty(httpChannel.getHttpBodyTemplate()) ? "" : TemplateProcessor.replaceVariables(httpChannel.getHttpBodyTemplate(), variablesMap);
        log.debug("url {}, body: {}", httpUrl, httpBody);
        return AlarmHttpClient.handle(httpProxy, httpUrl, headers, httpBody, httpChannel.getHttpMethod());
    }

    /**
     * Returns a new map and leaves the input unchanged. Each run of CR/LF becomes one space, so
     * "a\r\nb" becomes "a b". Null values stay null.
     */
    private static Map<String, String> stripLineBreaks(Map<String, String> variablesMap) {
        Map<String, String> result = new HashMap<>(variablesMap.size());
        for (Map.Entry<String, String> entry : variablesMap.entrySet()) {
            String value = entry.getValue();
            result.put(entry.getKey(), value == null ? null : value.replaceAll("[\r\n]+", " "));
        }
        return result;
    }
}
