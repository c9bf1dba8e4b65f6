package com.veldevel.ocp.alarm.constants;

/**
 * How alarm summaries of a cluster are grouped.
 */
public enum SummaryGroupBy {
    SCOPE, LEVEL
}
