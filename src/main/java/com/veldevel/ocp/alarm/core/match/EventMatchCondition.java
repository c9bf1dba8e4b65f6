/*
 * Holds the criteria for matching events as plain fields, with Lombok generating accessors,
 * equality and a builder.
 */
package com.veldevel.ocp.alarm.core.match;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.alarm.model.OcpMatchCondition;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EventMatchCondition {
    private OcpAppType appType;
    private OcpAlarmScope scope;
    /**
     * Any field left unset on the builder stays null, including these lists.
     */
    private List<String> alarmTypes;
    private List<OcpMatchCondition> matchConditions;
    private List<AlarmTarget> alarmTargets;
    private OcpLabels alarmLabels;

}
