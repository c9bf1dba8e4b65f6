package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm metric metas. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpAlarmMetricMetas {

    private List<OcpAlarmMetricMeta> contents;
    private OcpCustomPage page;

    public OcpAlarmMetricMetas contents(List<OcpAlarmMetricMeta> contents) {
        this.contents = contents;
        return this;
    }

    public OcpAlarmMetricMetas page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
