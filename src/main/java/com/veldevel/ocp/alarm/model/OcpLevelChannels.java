package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Subscription setting of one alarm level: the channels to send through and the daily time
 * ranges in which to send.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpLevelChannels {

    private Integer level;

    private List<Long> channelIds;

    private List<OcpAlarmTimeRange> timeRanges;
}
