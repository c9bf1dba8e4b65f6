/*
 * Treats a null map the same as an empty one.
 */
package com.veldevel.ocp.common.util;

import java.util.Map;

/**
 * Null-safe map helpers.
 */
public final class MapUtils {

    private MapUtils() {}

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
