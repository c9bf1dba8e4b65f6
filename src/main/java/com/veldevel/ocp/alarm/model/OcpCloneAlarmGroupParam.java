package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameter of cloning an alarm group: the name of the new group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpCloneAlarmGroupParam {

    private String targetName;
}
