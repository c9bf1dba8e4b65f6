package com.veldevel.ocp.alarm.core.aggregate;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One notification made by an aggregator, with the group key and the alarms it covers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GroupAggregateResult {

    private OcpNotification notification;

    private String groupByKey;

    private List<OcpAlarm> alarms;
}
