package com.veldevel.ocp.alarm.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a page lies in a list: the list size, the one-based page number, the page size and the
 * number of pages. Besides the getters and setters, the fluent methods set a value and return this
 * page.
 */
@Data
@NoArgsConstructor
public class OcpCustomPage {

    private Long totalElements;
    private Integer number;
    private Integer size;
    private Integer totalPages;

    public OcpCustomPage totalElements(Long totalElements) {
        this.totalElements = totalElements;
        return this;
    }

    public OcpCustomPage number(Integer number) {
        this.number = number;
        return this;
    }

    public OcpCustomPage size(Integer size) {
        this.size = size;
        return this;
    }

    public OcpCustomPage totalPages(Integer totalPages) {
        this.totalPages = totalPages;
        return this;
    }
}
