/*
 * Declares a single paged search over alarm events, taking a page number, a page size and a search
 * condition.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.EventSearchCondition;
import com.veldevel.ocp.alarm.model.OcpAlarms;

/**
 * Search over alarm events.
 */
public interface IOcpAlarmSearchService {

    OcpAlarms search(Integer pageNo, Integer pageSize, EventSearchCondition condition);
}
