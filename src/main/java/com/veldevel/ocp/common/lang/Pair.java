/*
 * Holds two values that are never reassigned; instances come only from of, and Lombok's equals and
 * hashCode compare both values, nulls included.
 */
package com.veldevel.ocp.common.lang;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An immutable pair of values.
 */
@Getter
@EqualsAndHashCode
@ToString
public final class Pair<L, R> {

    private final L left;

    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }
}
