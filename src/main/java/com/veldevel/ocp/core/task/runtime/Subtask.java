package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. The engine calls {@link #run(Context)} with the context left by the step
 * before, waits at most {@link #getDefaultTimeout()} seconds, calls {@link #cancel()} when that time
 * runs out, and {@link #rollback(Context)} when the step fails.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds the engine waits for {@link #run(Context)}.
     */
    int getDefaultTimeout();

    /**
     * Returns the context for the next step; null keeps the one passed in.
     */
    Context run(Context c);

    Context rollback(Context c);

    void cancel();
}
