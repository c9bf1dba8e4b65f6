package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which alarm menu functions are available.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmMenu {

    /**
     * Whether notification channels may be modified.
     */
    private boolean channelModifyEnabled;
}
