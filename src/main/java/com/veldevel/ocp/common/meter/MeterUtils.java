package com.veldevel.ocp.common.meter;

import io.micrometer.core.instrument.DistributionSummary;

/**
 * Micrometer helpers.
 */
public final class MeterUtils {

    private MeterUtils() {}

    /**
     * Runs the body and records its elapsed milliseconds in the summary, also when it throws.
     */
    public static void time(DistributionSummary summary, Runnable body) {
        long start = System.nanoTime();
        try {
            body.run();
        } finally {
            summary.record((System.nanoTime() - start) / 1_000_000.0);
        }
    }
}
