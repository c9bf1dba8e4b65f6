package com.veldevel.ocp.alarm.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * An alarm group: a named set of alarm types that subscriptions can refer to.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class OcpAlarmGroup extends OcpBasicTimeInfo {

    private Long id;

    /**
     * Localized name.
     */
    private String name;

    /**
     * The name as stored, before localization ("" when none is stored).
     */
    private String originalName;

    private Boolean isBuildIn;

    private List<String> alarmTypes;

    private Map<String, String> nameI18n;

    /**
     * Ids of the subscriptions that refer to this group.
     */
    private List<Long> alarmSubscriptionIds;

    public Boolean isIsBuildIn() {
        return isBuildIn;
    }
}
