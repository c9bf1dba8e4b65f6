/*
 * Holds the alarm and recovery distributor lists plus all channels, and indexes either list by
 * channel id on demand. Lombok @Data supplies the accessors, so callers fill the mutable lists
 * directly.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpChannel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class AllDistributors {

    private List<IMessageDistributor> alarmDistributors = new LinkedList<>();

    private List<IMessageDistributor> recoverDistributors = new LinkedList<>();

    private List<OcpChannel> allChannels;

    public Map<Long, IMessageDistributor> getChannelId2AlarmDistributorMap() {
        return getChannelId2DistributorMap(alarmDistributors);
    }

    public Map<Long, IMessageDistributor> getChannelId2RecoverDistributorMap() {
        return getChannelId2DistributorMap(recoverDistributors);
    }

    /**
     * Builds a new map on every call. If two distributors share a channel id, toMap throws
     * IllegalStateException.
     */
    private Map<Long, IMessageDistributor> getChannelId2DistributorMap(List<IMessageDistributor> distributors) {
        return distributors.stream()
                .collect(Collectors.toMap(IMessageDistributor::getChannelId, t -> t));
    }
}
