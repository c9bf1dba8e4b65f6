package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of alarm subscriptions. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpSubscriptions {

    private List<OcpSubscription> contents;
    private OcpCustomPage page;

    public OcpSubscriptions contents(List<OcpSubscription> contents) {
        this.contents = contents;
        return this;
    }

    public OcpSubscriptions page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
