/*
 * Task types whose names AlarmTaskFactory matches exactly through valueOf.
 */
package com.veldevel.ocp.alarm.core.task;

public enum AlarmTaskType {
    AlarmDetect, AlarmProcess
}
