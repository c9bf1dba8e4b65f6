package com.veldevel.ocp.monitor.constants;

/**
 * Whether a metric query is routed to the store that owns the target. The samples live in one
 * store here, so both are answered the same way. The names are stored as text.
 */
public enum QueryRouteType {
    ROUTED,
    NOT_ROUTED
}
