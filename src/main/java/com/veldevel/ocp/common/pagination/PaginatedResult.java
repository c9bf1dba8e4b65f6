package com.veldevel.ocp.common.pagination;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a list.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PaginatedResult<T> {

    /**
     * The rows of the page.
     */
    private List<T> list;
}
