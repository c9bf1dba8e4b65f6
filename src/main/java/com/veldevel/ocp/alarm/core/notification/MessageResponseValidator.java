package com.veldevel.ocp.alarm.core.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks a channel's reply against the reply the channel expects. A blank expectation accepts any
 * reply. A JSON object expectation needs every expected field, at any depth, to be in the reply
 * with an equal value (numbers compared by value); other expectations need the reply, trimmed, to
 * equal them.
 */
public class MessageResponseValidator {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private MessageResponseValidator() {
    }

    public static Boolean validateMessage(String reply, String expected) {
        if (StringUtils.isBlank(expected)) {
            return true;
        }
        if (reply == null) {
            return false;
        }
        JsonNode expectedNode = readJson(expected);
        if (expectedNode != null && expectedNode.isObject()) {
            JsonNode replyNode = readJson(reply);
            return replyNode != null && contains(replyNode, expectedNode);
        }
        return StringUtils.equals(reply.trim(), expected.trim());
    }

    private static boolean contains(JsonNode actual, JsonNode expected) {
        if (expected.isObject()) {
            if (!actual.isObject()) {
                return false;
            }
            Iterator<Map.Entry<String, JsonNode>> fields = expected.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode actualValue = actual.get(field.getKey());
                if (actualValue == null || !contains(actualValue, field.getValue())) {
                    return false;
                }
            }
            return true;
        }
        if (expected.isNumber() && actual.isNumber()) {
            return expected.decimalValue().compareTo(actual.decimalValue()) == 0;
        }
        return expected.equals(actual);
    }

    private static JsonNode readJson(String text) {
        String trimmed = text.trim();
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readTree(trimmed);
        } catch (Exception e) {
            return null;
        }
    }
}
