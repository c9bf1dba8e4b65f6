/*
 * Collects one alarm type's detection results: whether the type was detected, the target sets it
 * touched, the resolved target names and the alarms produced. The constructor creates every
 * collection empty, so callers can add to them directly without null checks; Lombok supplies the
 * accessors, equals and hashCode.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class AlarmDetectMetricResult {

    private String alarmType;
    private boolean detected;
    private Set<AlarmDetectTarget> alarmMatchedTargets;
    private Set<AlarmDetectTarget> alarmTargets;
    private Set<AlarmDetectTarget> containValueAlarmTargets;
    private Set<String> resolvedAlarmTargets;
    private List<OcpAlarm> alarms;

    public AlarmDetectMetricResult(String alarmType) {
        this.alarmType = alarmType;
        this.alarmMatchedTargets = new HashSet<>();
        this.alarmTargets = new HashSet<>();
        this.containValueAlarmTargets = new HashSet<>();
        this.alarms = new ArrayList<>();
        this.resolvedAlarmTargets = new HashSet<>();
    }
}
