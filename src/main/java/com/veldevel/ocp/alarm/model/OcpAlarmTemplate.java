package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An alarm template: detect rules for alarm types of one app type, per scope, applied to its
 * alarm targets. Field names equal those of OcpAlarmTemplateEntity where both have one, as it is
 * copied to and from the entity by property name; name and description are localized.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmTemplate {

    private Long id;

    private String name;

    private String description;

    private Map<String, String> nameI18n;

    private Map<String, String> descriptionI18n;

    private OcpAppType appType;

    private Boolean enabled;

    private Boolean builtIn;

    private OffsetDateTime updateTime;

    private List<String> alarmTypes;

    private List<AlarmTarget> alarmTargets;

    /**
     * Scope (its string value) to the rules of that scope. The name is kept as the API spells it.
     */
    private Map<String, List<ScopeAlarmRule>> socpeAlarmRules;
}
