package com.veldevel.ocp.common.meter;

import java.util.function.Supplier;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;

/**
 * A family of distribution summaries with one name and one label: one summary per label value,
 * registered on first use (registering again returns the existing meter).
 */
public class DistributionSummaryGroup {

    private final String name;

    private final String description;

    private final String baseUnits;

    private final String labelName;

    private final MeterRegistry registry;

    private DistributionSummaryGroup(Builder builder, MeterRegistry registry) {
        this.name = builder.name;
        this.description = builder.description;
        this.baseUnits = builder.baseUnits;
        this.labelName = builder.labelNames[0];
        this.registry = registry;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Runs the body and records its elapsed milliseconds under the label value, also when it
     * throws; returns the body's result.
     */
    public <T> T time(String labelValue, Supplier<T> body) {
        long start = System.nanoTime();
        try {
            return body.get();
        } finally {
            summary(labelValue).record((System.nanoTime() - start) / 1_000_000.0);
        }
    }

    /**
     * Records an amount (in the base unit) under the label value.
     */
    public void duration(String labelValue, long amount) {
        summary(labelValue).record(amount);
    }

    private DistributionSummary summary(String labelValue) {
        return DistributionSummary.builder(name)
                .description(description)
                .baseUnit(baseUnits)
                .tag(labelName, labelValue == null ? "" : labelValue)
                .register(registry);
    }

    /**
     * Builder of {@link DistributionSummaryGroup}.
     */
    public static class Builder {

        private final String name;

        private String description;

        private String baseUnits;

        private String[] labelNames;

        private Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder baseUnits(String baseUnits) {
            this.baseUnits = baseUnits;
            return this;
        }

        /**
         * The label of the group; exactly one name, since each summary is keyed by one value.
         */
        public Builder labelNames(String... labelNames) {
            this.labelNames = labelNames;
            return this;
        }

        public DistributionSummaryGroup build(MeterRegistry registry) {
            if (labelNames == null || labelNames.length != 1) {
                throw new IllegalArgumentException("exactly one label name is required");
            }
            return new DistributionSummaryGroup(this, registry);
        }
    }
}
