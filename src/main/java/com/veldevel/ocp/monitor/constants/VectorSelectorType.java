package com.veldevel.ocp.monitor.constants;

/**
 * How a label matcher compares a series label with its value: equal, not equal, regex match, regex
 * mismatch.
 */
public enum VectorSelectorType {
    MATCH_EQ,
    MATCH_NE,
    MATCH_RE,
    MATCH_NRE
}
