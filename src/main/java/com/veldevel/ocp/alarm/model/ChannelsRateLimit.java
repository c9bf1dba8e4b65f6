package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A send limit of a subscription that applies to some of its channels.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ChannelsRateLimit {

    private List<Long> channelIds;
    private RateLimit rateLimit;
}
