package com.veldevel.ocp.common.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Pages through a source by position (keyset paging): each page is fetched with the last position
 * seen and a page size, and the next page starts after the greatest position of the current one.
 * Iteration ends at an empty page, after a page shorter than the page size, or when the position
 * stops advancing.
 *
 * @param <I> the position type, e.g. a row id
 * @param <R> the row type
 */
public class SimpleSingleIterable<I extends Comparable<I>, R> implements Iterable<List<R>> {

    private final I searchPosition;

    private final int singleCount;

    private final Function<R, I> model2PositionFunction;

    private final BiFunction<I, Integer, List<R>> searchSource;

    private SimpleSingleIterable(SimpleSingleIterableBuilder<I, R> builder) {
        if (builder.singleCount == null || builder.singleCount <= 0) {
            throw new IllegalArgumentException("singleCount must be positive");
        }
        if (builder.model2PositionFunction == null || builder.searchSource == null) {
            throw new IllegalArgumentException("model2PositionFunction and searchSource are required");
        }
        this.searchPosition = builder.searchPosition;
        this.singleCount = builder.singleCount;
        this.model2PositionFunction = builder.model2PositionFunction;
        this.searchSource = builder.searchSource;
    }

    @Override
    public Iterator<List<R>> iterator() {
        return new Iterator<>() {

            private I position = searchPosition;

            private List<R> next;

            private boolean finished;

            @Override
            public boolean hasNext() {
                if (next == null && !finished) {
                    fetch();
                }
                return next != null;
            }

            @Override
            public List<R> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                List<R> page = next;
                next = null;
                return page;
            }

            private void fetch() {
                List<R> page = searchSource.apply(position, singleCount);
                if (page == null || page.isEmpty()) {
                    finished = true;
                    return;
                }
                next = page;
                if (page.size() < singleCount) {
                    finished = true;
                    return;
                }
                I max = null;
                for (R row : page) {
                    I rowPosition = model2PositionFunction.apply(row);
                    if (rowPosition != null && (max == null || rowPosition.compareTo(max) > 0)) {
                        max = rowPosition;
                    }
                }
                if (max == null || (position != null && max.compareTo(position) <= 0)) {
                    // The source did not move forward; stop rather than fetch the same page again.
                    finished = true;
                    return;
                }
                position = max;
            }
        };
    }

    /**
     * Builder of {@link SimpleSingleIterable}.
     */
    public static class SimpleSingleIterableBuilder<I extends Comparable<I>, R> {

        private I searchPosition;

        private Integer singleCount;

        private Function<R, I> model2PositionFunction;

        private BiFunction<I, Integer, List<R>> searchSource;

        public static <I extends Comparable<I>, R> SimpleSingleIterableBuilder<I, R> newBuilder() {
            return new SimpleSingleIterableBuilder<>();
        }

        /**
         * The position to start after.
         */
        public SimpleSingleIterableBuilder<I, R> searchPosition(I searchPosition) {
            this.searchPosition = searchPosition;
            return this;
        }

        /**
         * The page size.
         */
        public SimpleSingleIterableBuilder<I, R> singleCount(Integer singleCount) {
            this.singleCount = singleCount;
            return this;
        }

        public SimpleSingleIterableBuilder<I, R> model2PositionFunction(Function<R, I> model2PositionFunction) {
            this.model2PositionFunction = model2PositionFunction;
            return this;
        }

        /**
         * Fetches the page after a position: (position, page size) to rows.
         */
        public SimpleSingleIterableBuilder<I, R> searchSource(BiFunction<I, Integer, List<R>> searchSource) {
            this.searchSource = searchSource;
            return this;
        }

        public SimpleSingleIterable<I, R> build() {
            return new SimpleSingleIterable<>(this);
        }
    }
}
