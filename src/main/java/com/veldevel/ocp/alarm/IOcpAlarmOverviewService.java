package com.veldevel.ocp.alarm;

/**
 * The alarm overview dashboard.
 */
public interface IOcpAlarmOverviewService {
}
