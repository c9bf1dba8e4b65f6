/*
 * Calls MessageResponseValidator.validateMessage with a reply and an expected value. A JSON
 * expectation is compared field by field, and a text expectation against the trimmed reply.
 */
package com.veldevel.ocp.alarm.core.notification;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The reply check that decides whether a channel accepted a message.
 */
class MessageResponseValidatorTest {

    @Test
    void jsonExpectationNeedsEveryExpectedFieldAtAnyDepth() {
        String expected = "{\"errcode\":0,\"data\":{\"status\":\"ok\"}}";
        // An errcode of 0.0 counts as equal to 0, and the extra fields errmsg and n are ignored. A
        // different errcode, a missing data object, or a non-JSON reply all fail.
        assertTrue(MessageResponseValidator.validateMessage(
                "{\"errcode\":0.0,\"errmsg\":\"x\",\"data\":{\"status\":\"ok\",\"n\":1}}", expected));
        assertFalse(MessageResponseValidator.validateMessage("{\"errcode\":40001,\"data\":{\"status\":\"ok\"}}",
                expected));
        assertFalse(MessageResponseValidator.validateMessage("{\"errcode\":0}", expected));
        assertFalse(MessageResponseValidator.validateMessage("ok", expected));
    }

    @Test
    void textExpectationNeedsTheTrimmedReply() {
        assertTrue(MessageResponseValidator.validateMessage(" success\n", "success"));
        assertFalse(MessageResponseValidator.validateMessage("success, partly", "success"));
        assertFalse(MessageResponseValidator.validateMessage(null, "success"));
        // An empty expectation accepts any reply, while a null reply fails a text expectation.
        assertTrue(MessageResponseValidator.validateMessage("anything", ""));
    }
}
