package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of template variable metas. Besides the getters and setters, the fluent methods set a
 * value and return this page.
 */
@Data
@NoArgsConstructor
public class OcpTemplateVariableMetas {

    private List<OcpTemplateVariableMeta> contents;

    private OcpCustomPage page;

    public OcpTemplateVariableMetas contents(List<OcpTemplateVariableMeta> contents) {
        this.contents = contents;
        return this;
    }

    public OcpTemplateVariableMetas page(OcpCustomPage page) {
        this.page = page;
        return this;
    }
}
