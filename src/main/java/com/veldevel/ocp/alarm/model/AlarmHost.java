package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed host as alarms show it: its address and its name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmHost {

    private String ip;
    private String name;
}
