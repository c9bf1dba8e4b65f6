package com.veldevel.ocp.alarm.helper;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Runs an action on a value only when the value is there.
 */
public final class ConditionalExecutor {

    private ConditionalExecutor() {}

    /**
     * Runs the action when the value is not null.
     */
    public static <T> void ifNotNull(T value, Consumer<T> action) {
        if (value != null) {
            action.accept(value);
        }
    }

    /**
     * Runs the action when the text is neither null nor empty.
     */
    public static void ifNotEmpty(String value, Consumer<String> action) {
        if (value != null && !value.isEmpty()) {
            action.accept(value);
        }
    }

    /**
     * Runs the action when the collection is neither null nor empty.
     */
    public static <C extends Collection<?>> void ifNotEmpty(C value, Consumer<C> action) {
        if (value != null && !value.isEmpty()) {
            action.accept(value);
        }
    }
}
