package com.veldevel.ocp.common.util;

import java.util.List;
import java.util.function.Function;

/**
 * Runs work over a list in batches.
 */
public final class BatchUtils {

    private BatchUtils() {}

    /**
     * Calls the function on consecutive batches of at most {@code batchSize} elements, in order, and
     * returns the sum of its results (e.g. updated rows). Null or empty input gives 0.
     */
    public static <T> int partitionExecute(List<T> list, int batchSize, Function<List<T>, Integer> function) {
        int total = 0;
        for (List<T> batch : ListUtils.slice(list, batchSize)) {
            Integer result = function.apply(batch);
            total += result == null ? 0 : result;
        }
        return total;
    }
}
