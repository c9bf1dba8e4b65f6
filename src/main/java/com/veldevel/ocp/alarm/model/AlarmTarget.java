package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The resources of one app type and scope that a rule, template, filter or subscription applies to:
 * the included ones less the excluded ones. Stored as JSON with these property names.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTarget {

    private OcpAppType appType;
    private OcpAlarmScope scope;
    private List<AlarmTargetInstance> includeTargets;
    private List<AlarmTargetInstance> excludeTargets;
}
