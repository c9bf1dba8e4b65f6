package com.veldevel.ocp.alarm;

/**
 * Alarm summaries of the managed clusters.
 */
public interface AlarmSummaryService {
}
