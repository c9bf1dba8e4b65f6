package com.veldevel.ocp.alarm.helper;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

/**
 * Fills "${name}" variables in notification templates.
 *
 * <p>In a JSON template (see {@link #isJsonTemplate(String)}) a variable inside a JSON string gets
 * its value JSON-escaped, so quotes and line breaks of the value keep the document valid, and a
 * variable outside any string is put in as is, so it can carry a JSON value such as an array of
 * recipients. In any other template every value is put in as is.
 */
public final class TemplateProcessor {

    private static final String PREFIX = "${";
    private static final char SUFFIX = '}';

    private static final ObjectMapper STRICT_MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private TemplateProcessor() {}

    /**
     * The template with every known variable replaced; a variable with a null value becomes "", an
     * unknown variable is left as written. A null template gives null.
     */
    public static String replaceVariables(String template, Map<String, String> variables) {
        if (template == null) {
            return null;
        }
        Map<String, String> values = variables == null ? Collections.emptyMap() : variables;
        boolean json = isJsonTemplate(template);
        StringBuilder out = new StringBuilder(template.length());
        boolean inString = false;
        boolean escaped = false;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (template.startsWith(PREFIX, i)) {
                int end = template.indexOf(SUFFIX, i + PREFIX.length());
                if (end > 0) {
                    String name = template.substring(i + PREFIX.length(), end);
                    if (values.containsKey(name)) {
                        String value = values.get(name);
                        value = value == null ? "" : value;
                        out.append(json && inString ? new String(JsonStringEncoder.getInstance().quoteAsString(value))
                                : value);
                    } else {
                        out.append(template, i, end + 1);
                    }
                    i = end + 1;
                    escaped = false;
                    continue;
                }
            }
            if (json) {
                if (escaped) {
                    escaped = false;
                } else if (inString && c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = !inString;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Whether the text is a JSON object or array once its variables are read as values.
     */
    public static boolean isJsonTemplate(String template) {
        if (template == null) {
            return false;
        }
        String text = template.trim();
        if (!(text.startsWith("{") || text.startsWith("["))) {
            return false;
        }
        String probe = text.replaceAll("\\$\\{[^}]*}", "0");
        try {
            JsonNode node = STRICT_MAPPER.readTree(probe);
            return node != null && (node.isObject() || node.isArray());
        } catch (Exception e) {
            return false;
        }
    }
}
