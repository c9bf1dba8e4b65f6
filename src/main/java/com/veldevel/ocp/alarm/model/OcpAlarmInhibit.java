package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm inhibition: while alarms of the rule's source types are active, matching alarms of the
 * types further down its chain are inhibited. Name and description are localized when read.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmInhibit {

    private Long id;

    private String name;

    private String description;

    private Boolean isEnabled;

    private InhibitRule inhibitRule;
}
