package com.veldevel.ocp.common.pagination;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a list held in memory.
 */
public final class PaginationUtils {

    private PaginationUtils() {}

    /**
     * The page {@code page} (zero-based; null means 0) of {@code size} rows (null or not positive
     * means the whole list). A page past the end is empty; null input gives an empty page.
     */
    public static <T> PaginatedResult<T> paging(List<T> list, Integer page, Integer size) {
        List<T> rows = list == null ? new ArrayList<>() : list;
        if (size == null || size <= 0) {
            return new PaginatedResult<>(new ArrayList<>(rows));
        }
        int pageNo = page == null ? 0 : page;
        if (pageNo < 0) {
            throw new IllegalArgumentException("page must not be negative: " + pageNo);
        }
        long from = (long) pageNo * size;
        if (from >= rows.size()) {
            return new PaginatedResult<>(new ArrayList<>());
        }
        int to = (int) Math.min(from + size, rows.size());
        return new PaginatedResult<>(new ArrayList<>(rows.subList((int) from, to)));
    }
}
