package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Template}; nodes run in the order they are added.
 */
public class TemplateBuilder {

    private String name;

    private final List<Node> nodes = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Node node) {
        nodes.add(node);
        return this;
    }

    public TemplateBuilder andThen(Node node) {
        return addNode(node);
    }

    /**
     * Adds a node that runs the subtask once per value of the context list named by splitKey.
     */
    public TemplateBuilder andThen(Subtask subtask, String splitKey) {
        return addNode(new Node(subtask, splitKey));
    }

    public Template build() {
        return new Template(name, nodes);
    }
}
