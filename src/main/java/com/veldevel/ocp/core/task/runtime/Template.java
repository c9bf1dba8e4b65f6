package com.veldevel.ocp.core.task.runtime;

import java.util.List;

/**
 * A named, ordered list of nodes; the task instance takes the template's name.
 */
public class Template {

    private final String name;

    private final List<Node> nodes;

    Template(String name, List<Node> nodes) {
        this.name = name;
        this.nodes = List.copyOf(nodes);
    }

    public String getName() {
        return name;
    }

    public List<Node> getNodes() {
        return nodes;
    }
}
