package com.veldevel.ocp.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * List helpers: building, de-duplicating and slicing.
 */
public final class ListUtils {

    private ListUtils() {}

    /**
     * A mutable list of the elements; null gives an empty list.
     */
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return elements == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(elements));
    }

    /**
     * The distinct elements in the order of their first occurrence; null gives an empty list.
     */
    public static <T> List<T> deduplicate(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(list));
    }

    /**
     * Consecutive chunks of at most {@code size} elements, e.g. 250 elements with size 100 give
     * chunks of 100, 100 and 50. Null or empty input gives no chunks.
     */
    public static <T> List<List<T>> slice(List<T> list, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("slice size must be positive: " + size);
        }
        List<List<T>> slices = new ArrayList<>();
        if (list == null) {
            return slices;
        }
        for (int from = 0; from < list.size(); from += size) {
            slices.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return slices;
    }
}
