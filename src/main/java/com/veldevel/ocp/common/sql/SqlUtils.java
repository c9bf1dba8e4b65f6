package com.veldevel.ocp.common.sql;

/**
 * SQL text helpers.
 */
public final class SqlUtils {

    private SqlUtils() {}

    /**
     * Escapes the LIKE wildcards {@code %} and {@code _} and the escape character {@code \} with a
     * backslash, so the text matches literally in {@code LIKE ... ESCAPE '\'}. Null stays null.
     */
    public static String escapeWildcards(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '%' || c == '_') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
