package com.veldevel.ocp.core.task.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;

/**
 * The values handed from one subtask of a task to the next: single strings and string lists, each
 * in its own map, keyed by name.
 */
@ToString
public class Context {

    private final Map<String, String> values = new HashMap<>();

    private final Map<String, List<String>> lists = new HashMap<>();

    public String get(ContextKey key) {
        return values.get(key.getValue());
    }

    public List<String> getList(ContextKey key) {
        return lists.get(key.getValue());
    }

    public void put(ContextKey key, String value) {
        put(key.getValue(), value);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void putList(ContextKey key, List<String> value) {
        putList(key.getValue(), value);
    }

    public void putList(String key, List<String> value) {
        lists.put(key, value);
    }

    /**
     * Values of a list slot by its name; the engine uses it for nodes that run once per value.
     */
    public List<String> getList(String key) {
        return lists.get(key);
    }

    /**
     * A copy whose maps (and lists) can be changed without touching this context.
     */
    public Context copy() {
        Context copy = new Context();
        copy.values.putAll(values);
        lists.forEach((k, v) -> copy.lists.put(k, v == null ? null : new ArrayList<>(v)));
        return copy;
    }
}
