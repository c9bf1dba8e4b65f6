/*
 * Lists the template kinds: alarm summary, alarm description, message and aggregated message.
 */
package com.veldevel.ocp.alarm.configuration;

public enum TemplateName {
    ALARM_SUMMARY_TEMPLATE(), ALARM_DESCRIPTION_TEMPLATE(), MESSAGE_TEMPLATE(), AGGREGATION_MESSAGE_TEMPLATE()
}
