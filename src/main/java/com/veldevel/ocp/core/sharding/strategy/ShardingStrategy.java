package com.veldevel.ocp.core.sharding.strategy;

import com.veldevel.ocp.core.sharding.model.ShardingSlice;

import java.util.List;

/**
 * Splits the resources of a job among the given consumers.
 */
public interface ShardingStrategy {

    List<ShardingSlice> sharding(List<Long> consumerIds);
}
