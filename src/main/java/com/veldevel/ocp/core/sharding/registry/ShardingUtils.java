package com.veldevel.ocp.core.sharding.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Splits a list into exactly {@code n} buckets (some may be empty); bucket i belongs to consumer i.
 */
public final class ShardingUtils {

    private ShardingUtils() {
    }

    /**
     * Item at position i goes to bucket {@code i % n}. No buckets when n is not positive.
     */
    public static <T> List<List<T>> shardingByMod(List<T> items, int n) {
        List<List<T>> buckets = buckets(n);
        for (int i = 0; i < items.size() && n > 0; i++) {
            buckets.get(i % n).add(items.get(i));
        }
        return buckets;
    }

    /**
     * Item goes to bucket {@code floorMod(idOf(item), n)}. No buckets when n is not positive.
     */
    public static <T> List<List<T>> shardingWithIdByMod(List<T> items, Function<T, Long> idOf, int n) {
        List<List<T>> buckets = buckets(n);
        if (n > 0) {
            for (T item : items) {
                buckets.get((int) Math.floorMod(idOf.apply(item), (long) n)).add(item);
            }
        }
        return buckets;
    }

    private static <T> List<List<T>> buckets(int n) {
        if (n <= 0) {
            return Collections.emptyList();
        }
        List<List<T>> buckets = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            buckets.add(new ArrayList<>());
        }
        return buckets;
    }
}
