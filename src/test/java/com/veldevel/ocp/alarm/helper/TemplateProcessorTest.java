/*
 * Unit tests of TemplateProcessor.replaceVariables and isJsonTemplate. The JSON case parses the
 * filled template with the shared Jackson mapper, which checks both that the output is valid JSON
 * and that each value reads back unchanged.
 */
package com.veldevel.ocp.alarm.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JacksonFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Variables of notification templates: plain text takes values as they are, a JSON template stays
 * valid JSON whatever the values hold.
 */
class TemplateProcessorTest {

    @Test
    void plainTemplateTakesValuesAsTheyAre() {
        Map<String, String> labels = new HashMap<>();
        labels.put("alarm_name", "Disk \"full\"");
        labels.put("host_ip", null);
        // A null value becomes an empty string, leaving two spaces between "on" and "(". An
        // unknown variable stays as written, and quotes pass through unescaped in plain text.
        assertEquals("Disk \"full\" on  (${unknown})",
                TemplateProcessor.replaceVariables("${alarm_name} on ${host_ip} (${unknown})", labels));
        assertFalse(TemplateProcessor.isJsonTemplate("${alarm_name} on ${host_ip}"));
    }

    @Test
    void jsonTemplateStaysValidJson() throws Exception {
        String template = "{\"msgtype\": \"text\", \"text\": {\"content\": \"[${level}] ${message}\"}, "
                + "\"at\": {\"atMobiles\": ${recipients_json_array}}}";
        assertTrue(TemplateProcessor.isJsonTemplate(template));
        // An opening brace without its closing brace is not treated as a JSON template.
        assertFalse(TemplateProcessor.isJsonTemplate("{\"content\": \"${message}\""), "not closed");

        // The message holds a quote, a newline and a backslash, each of which must be escaped
        // inside a JSON string.
        String message = "line 1 \"quoted\"\nline 2 \\ end";
        String body = TemplateProcessor.replaceVariables(template,
                Map.of("level", "Critical", "message", message, "recipients_json_array", "[\"100\",\"200\"]"));
        JsonNode json = JacksonFactory.jsonMapper().readTree(body);
        // Reading the content back gives the raw message, so the escaping added when the template
        // was filled is undone by the parser.
        assertEquals("[Critical] " + message, json.at("/text/content").asText());
        assertEquals(2, json.at("/at/atMobiles").size(), "outside a string the value is put in as JSON");
    }
}
