/*
 * A subclass supplies processOnce. start creates one daemon worker that runs loop, and stop sets
 * the shared flag and notifies sleepLock so the worker leaves its wait early. The same flag is
 * passed to processOnce, so a long run can check it and return.
 */
package com.veldevel.ocp.alarm.utils.task;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs processOnce on its own thread, then waits intervalMillis, until stopped. A failed run is
 * logged and the loop goes on; stop() wakes the wait but never interrupts a run.
 */
@Slf4j
public abstract class AbstractIntervalTask implements ITask {

    private final String name;

    private final long intervalMillis;

    private final AtomicBoolean shouldStop = new AtomicBoolean(false);

    private final Object sleepLock = new Object();

    private volatile Thread worker;

    protected AbstractIntervalTask(String name, long intervalMillis) {
        this.name = name;
        this.intervalMillis = intervalMillis;
    }

    protected abstract void processOnce(AtomicBoolean shouldStop);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void start() {
        // A second start is ignored, even after stop; since shouldStop is never reset, a stopped
        // task cannot run again.
        if (worker != null) {
            return;
        }
        Thread thread = new Thread(this::loop, "alarm-task-" + name);
        thread.setDaemon(true);
        worker = thread;
        thread.start();
        log.info("interval task started, name={}, intervalMillis={}", name, intervalMillis);
    }

    @Override
    public void stop() {
        shouldStop.set(true);
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
        log.info("interval task stop requested, name={}", name);
    }

    @Override
    public boolean isRunning() {
        Thread thread = worker;
        return thread != null && thread.isAlive();
    }

    private void loop() {
        while (!shouldStop.get()) {
            try {
                processOnce(shouldStop);
            } catch (Throwable e) {
                log.error("interval task run failed, name={}", name, e);
            }
            // The flag is checked while holding the lock, and stop sets the flag before it
            // notifies. So either the worker sees the flag here and breaks, or it is already
            // waiting when the notify arrives; it never sleeps a full interval after stop.
            synchronized (sleepLock) {
                if (shouldStop.get()) {
                    break;
                }
                try {
                    // Math.max keeps a zero or negative interval from becoming wait(0), which
                    // would block until notified.
                    sleepLock.wait(Math.max(1L, intervalMillis));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        log.info("interval task exited, name={}", name);
    }
}
