package com.veldevel.ocp.alarm.utils;

import org.apache.commons.lang3.Validate;

/**
 * Keeps texts within the sizes of the columns they are stored in.
 */
public final class StringSizeUtils {

    private StringSizeUtils() {}

    /**
     * The text cut to at most maxSize characters; null stays null.
     */
    public static String fixIfOverSize(String text, int maxSize) {
        if (text == null || text.length() <= maxSize) {
            return text;
        }
        return text.substring(0, Math.max(maxSize, 0));
    }

    /**
     * The labels JSON as it is; an error when it is longer than maxSize characters.
     */
    public static String labelsJsonErrorIfOverSize(String labelsJson, int maxSize) {
        Validate.isTrue(labelsJson == null || labelsJson.length() <= maxSize,
                "labels json size %s is over %s", labelsJson == null ? 0 : labelsJson.length(), maxSize);
        return labelsJson;
    }
}
