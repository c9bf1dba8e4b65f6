package com.veldevel.ocp.alarm.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of SQL aggregate data: tags (label name to value) and numeric fields (field name to
 * value) at a timestamp in epoch seconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAggregateData {

    private Long id;

    private Long timestamp;

    private Map<String, String> tags;

    private Map<String, Double> fields;
}
