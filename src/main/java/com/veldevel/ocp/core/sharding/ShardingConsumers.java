package com.veldevel.ocp.core.sharding;

import com.veldevel.ocp.core.sharding.model.ShardingSlice;
import com.veldevel.ocp.core.sharding.strategy.ShardingStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The consumers of one sharded job. This server is the only consumer, so the strategy runs over it
 * alone and every slice is this server's.
 */
public class ShardingConsumers {

    private static final long LOCAL_CONSUMER_ID = 1L;

    private final String localConsumerName;

    private final ShardingStrategy strategy;

    public ShardingConsumers(String localConsumerName, ShardingStrategy strategy) {
        this.localConsumerName = localConsumerName;
        this.strategy = strategy;
    }

    /**
     * The slices of the named consumer; empty when no consumer has that name.
     */
    public List<ShardingSlice> getShardingSlices(String consumerName) {
        if (!Objects.equals(localConsumerName, consumerName)) {
            return Collections.emptyList();
        }
        return strategy.sharding(List.of(LOCAL_CONSUMER_ID));
    }
}
