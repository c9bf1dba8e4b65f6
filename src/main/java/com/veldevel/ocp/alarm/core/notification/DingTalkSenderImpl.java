/*
 * Builds the DingTalk text-message body. The message goes under text.content, and an at block
 * carries the recipients in atMobiles with isAtAll fixed to false. AbstractWebhookSender
 * serializes the body to JSON and posts it.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.DingTalkChannel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Sends to a DingTalk robot webhook: a text message that mentions the recipients by mobile.
 */
public class DingTalkSenderImpl extends AbstractWebhookSender {

    public DingTalkSenderImpl(DingTalkChannel dingTalkChannel) {
        super(Validate.notNull(dingTalkChannel, "dingTalkChannel is null").getWebhook());
    }

    /**
     * LinkedHashMap keeps msgtype, text and at in that order in the JSON. Map.of rejects null, but
     * the base class passes a message that is never null and a recipient list that may be empty.
     */
    @Override
    Object textBody(String message, List<String> recipients) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("msgtype", "text");
        body.put("text", Map.of("content", message));
        Map<String, Object> at = new LinkedHashMap<>();
        at.put("atMobiles", recipients);
        at.put("isAtAll", false);
        body.put("at", at);
        return body;
    }
}
