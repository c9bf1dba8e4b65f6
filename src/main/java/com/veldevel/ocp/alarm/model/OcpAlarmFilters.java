package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm filters. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpAlarmFilters {

    private List<OcpAlarmFilter> contents;
    private OcpCustomPage page;

    public OcpAlarmFilters contents(List<OcpAlarmFilter> contents) {
        this.contents = contents;
        return this;
    }

    public OcpAlarmFilters page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
