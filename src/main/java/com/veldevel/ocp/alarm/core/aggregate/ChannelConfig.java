package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.model.OcpChannel;
import com.veldevel.ocp.alarm.utils.factory.VersionalConfigWrapper;

/**
 * Wraps a channel under the key "channel-<id>", versioned by its update time.
 */
public class ChannelConfig extends VersionalConfigWrapper<OcpChannel> {

    public ChannelConfig(OcpChannel channel) {
        super(channel, t -> String.format("channel-%d", t.getId()), OcpChannel::getUpdateTime);
    }
}
