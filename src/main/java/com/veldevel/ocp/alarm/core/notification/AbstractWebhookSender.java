package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.helper.TemplateProcessor;
import com.veldevel.ocp.alarm.utils.AlarmHttpClient;
import com.veldevel.ocp.common.json.JsonUtils;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Posts the rendered message to a chat webhook. A message that is itself a JSON document (a
 * channel template written in the webhook's own format) is posted as it is; any other message is
 * wrapped in the webhook's text message, with the recipients to mention where the webhook has them.
 */
@Slf4j
abstract class AbstractWebhookSender implements IMessageSender {

    private static final String[] JSON_HEADERS = {"Content-Type: application/json; charset=utf-8"};

    private final String webhook;

    AbstractWebhookSender(String webhook) {
        this.webhook = webhook;
    }

    /**
     * The webhook's text message body for a plain message.
     */
    abstract Object textBody(String message, List<String> recipients);

    @Override
    public OcpAlarmSendResponse send(Map<String, String> variablesMap) {
        Validate.notNull(variablesMap);
        if (StringUtils.isBlank(webhook)) {
            return OcpAlarmSendResponse.builder().isSuccessful(false).sendTime(OffsetDateTime.now())
                    .message("webhook is empty").build();
        }
        String message = StringUtils.defaultString(variablesMap.get("message"));
        String body = TemplateProcessor.isJsonTemplate(message) ? message
                : JsonUtils.toJson(textBody(message, recipients(variablesMap.get("recipients_json_array"))));
        log.debug("webhook send, url={}, body={}", webhook, body);
        return AlarmHttpClient.handle("", webhook.trim(), JSON_HEADERS, body, "POST");
    }

    private static List<String> recipients(String recipientsJsonArray) {
        if (StringUtils.isBlank(recipientsJsonArray)) {
            return Collections.emptyList();
        }
        try {
            List<String> recipients = JsonUtils.fromJsonList(recipientsJsonArray, String.class);
            return recipients == null ? Collections.emptyList() : recipients;
        } catch (Exception e) {
            log.warn("invalid recipients {}", recipientsJsonArray);
            return Collections.emptyList();
        }
    }
}
