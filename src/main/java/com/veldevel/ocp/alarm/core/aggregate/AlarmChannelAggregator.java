/*
 * Holds a channel's normal and recovery aggregators together with the version time of the channel
 * config they were built from, which getVersionTime exposes for IVersionalProduct.
 */
package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.utils.factory.IVersionalProduct;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmChannelAggregator implements IVersionalProduct {

    private OffsetDateTime versionTime;

    private IChannelAggregator channelAggregator;

    private IChannelAggregator recoverChannelAggregator;

    @Override
    public OffsetDateTime getVersionTime() {
        return this.versionTime;
    }
}
