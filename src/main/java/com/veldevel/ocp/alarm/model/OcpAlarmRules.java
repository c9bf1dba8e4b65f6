package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm rules. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpAlarmRules {

    private List<OcpAlarmRule> contents;
    private OcpCustomPage page;

    public OcpAlarmRules contents(List<OcpAlarmRule> contents) {
        this.contents = contents;
        return this;
    }

    public OcpAlarmRules page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
