package com.veldevel.ocp.core.task.runtime;

/**
 * A place in a template that runs one subtask. When built with a split key, the subtask runs once
 * per value of the context list under that key.
 */
public class Node {

    private final Subtask subtask;

    private final String splitKey;

    public Node(Subtask subtask) {
        this(subtask, null);
    }

    Node(Subtask subtask, String splitKey) {
        this.subtask = subtask;
        this.splitKey = splitKey;
    }

    public Subtask getSubtask() {
        return subtask;
    }

    /**
     * Name of the context list to run over, or null to run once.
     */
    public String getSplitKey() {
        return splitKey;
    }
}
