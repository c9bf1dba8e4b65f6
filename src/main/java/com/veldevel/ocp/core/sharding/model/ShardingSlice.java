package com.veldevel.ocp.core.sharding.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of one kind that a sharding strategy hands to one consumer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShardingSlice {

    private Long consumerId;

    /**
     * Kind of the resources, or null when the strategy has one kind only.
     */
    private String type;

    private List<Long> resourceIds;
}
