package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed reads of task context values.
 */
public final class ContextUtils {

    private ContextUtils() {}

    /**
     * The value of the key as a Long; null when it is absent, blank or not a number.
     */
    public static Long getContextLongValueDefaultNull(Context context, ContextKey key) {
        if (context == null) {
            return null;
        }
        String value = context.get(key);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
