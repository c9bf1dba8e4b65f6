package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One match condition of an alarm filter: a label, an operator and a value. Stored as an element
 * of the filter's JSON list of match conditions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpMatchCondition {

    private String label;

    private String operator;

    private String value;
}
