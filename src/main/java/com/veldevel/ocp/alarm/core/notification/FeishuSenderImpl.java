/*
 * Builds the Feishu text-message body, with the message under content.text and msg_type set to
 * "text", for AbstractWebhookSender to post.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.FeishuChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Sends to a Feishu custom bot webhook as a text message.
 */
public class FeishuSenderImpl extends AbstractWebhookSender {

    public FeishuSenderImpl(FeishuChannel feishuChannel) {
        super(Validate.notNull(feishuChannel, "feishuChannel is null").getWebhook());
    }

    /**
     * Recipients are ignored, so no one is mentioned in the message.
     */
    @Override
    Object textBody(String message, List<String> recipients) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("msg_type", "text");
        body.put("content", Map.of("text", message));
        return body;
    }
}
