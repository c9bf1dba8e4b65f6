package com.veldevel.ocp.alarm.utils.task;

/**
 * A task that runs on its own after start() until stop() is called.
 */
public interface ITask {

    String getName();

    /**
     * Starts the task and returns at once.
     */
    void start();

    /**
     * Asks the task to stop and returns at once; a run in progress ends first.
     */
    void stop();

    /**
     * True while the task's worker is alive.
     */
    boolean isRunning();
}
