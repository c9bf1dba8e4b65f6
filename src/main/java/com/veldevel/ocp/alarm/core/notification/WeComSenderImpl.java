/*
 * Builds the WeCom text-message body, with the message and the recipients' mobiles in
 * mentioned_mobile_list under text, for AbstractWebhookSender to post.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.WeComChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Sends to a WeCom group robot webhook: a text message that mentions the recipients by mobile.
 */
public class WeComSenderImpl extends AbstractWebhookSender {

    public WeComSenderImpl(WeComChannel weComChannel) {
        super(Validate.notNull(weComChannel, "weComChannel is null").getWebhook());
    }

    /**
     * LinkedHashMaps keep the JSON key order. The recipients list is empty when the variables name
     * no recipients, so the body then mentions nobody.
     */
    @Override
    Object textBody(String message, List<String> recipients) {
        Map<String, Object> text = new LinkedHashMap<>();
        text.put("content", message);
        text.put("mentioned_mobile_list", recipients);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("msgtype", "text");
        body.put("text", text);
        return body;
    }
}
