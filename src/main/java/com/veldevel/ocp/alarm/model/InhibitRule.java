package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One level of an inhibition chain: the alarm types of this level, the labels that connect its
 * alarms with those of the next level, and the next level (null ends the chain). Alarms of the
 * first level inhibit connected alarms of the levels below.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InhibitRule {

    private List<String> alarmTypes;

    /**
     * Label names whose values must be equal for alarms of two levels to be connected.
     */
    private List<String> connectedLabels;

    private InhibitRule inhibitRule;
}
