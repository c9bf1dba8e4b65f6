package com.veldevel.ocp.monitor.util;

/**
 * Adapts configured intervals and steps to the granularity the samples are kept at.
 */
public class MonitorPropertyUtils {

    private MonitorPropertyUtils() {
    }

    /**
     * Samples are kept at the precision they are published with, so a configured window or step
     * is used as it is; null counts as 0.
     */
    public static long getAdaptedIntervalOrStep(Long seconds) {
        return seconds == null ? 0L : Math.max(seconds, 0L);
    }
}
