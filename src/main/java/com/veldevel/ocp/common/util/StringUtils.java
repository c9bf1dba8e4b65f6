package com.veldevel.ocp.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The platform's string helpers: those of commons-lang3, plus URL encoding.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Encodes text for a URL query value in UTF-8; null stays null.
     */
    public static String urlEncode(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
