package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm groups. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpAlarmGroups {

    private List<OcpAlarmGroup> contents;
    private OcpCustomPage page;

    public OcpAlarmGroups contents(List<OcpAlarmGroup> contents) {
        this.contents = contents;
        return this;
    }

    public OcpAlarmGroups page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
