package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One level of an inhibition chain applied to a list of alarms: the level's rule, the alarms of
 * its types, and the next level.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InhibitAlarm {

    private InhibitRule inhibitRule;

    private List<OcpAlarm> alarms;

    private InhibitAlarm inhibitAlarm;
}
