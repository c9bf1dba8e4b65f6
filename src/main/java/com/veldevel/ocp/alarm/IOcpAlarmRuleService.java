package com.veldevel.ocp.alarm;

/**
 * Management of alarm rules.
 */
public interface IOcpAlarmRuleService {
}
