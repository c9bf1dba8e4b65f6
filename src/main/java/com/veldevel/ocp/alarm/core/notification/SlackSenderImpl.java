/*
 * Wraps the message in Slack's single-field text body for AbstractWebhookSender to post.
 */
package com.veldevel.ocp.alarm.core.notification;

import com.veldevel.ocp.alarm.model.SlackChannel;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * Sends to a Slack incoming webhook as a text message.
 */
public class SlackSenderImpl extends AbstractWebhookSender {

    public SlackSenderImpl(SlackChannel slackChannel) {
        super(Validate.notNull(slackChannel, "slackChannel is null").getWebhook());
    }

    /**
     * Recipients are ignored, because the body has no field for mentions.
     */
    @Override
    Object textBody(String message, List<String> recipients) {
        return Map.of("text", message);
    }
}
