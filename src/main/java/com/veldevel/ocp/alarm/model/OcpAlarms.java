package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm events. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpAlarms {

    private List<OcpAlarm> contents;
    private OcpCustomPage page;

    public OcpAlarms contents(List<OcpAlarm> contents) {
        this.contents = contents;
        return this;
    }

    public OcpAlarms page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
