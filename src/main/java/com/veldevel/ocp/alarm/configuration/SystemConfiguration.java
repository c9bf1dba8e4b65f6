/*
 * Holds system-wide settings, the default time zone and site URL, with Lombok-generated accessors.
 */
package com.veldevel.ocp.alarm.configuration;

import java.time.ZoneId;

import lombok.Data;

@Data
public class SystemConfiguration {
    /**
     * 默认时区.
     */
    private ZoneId defaultTimeZone;
    /**
     * ocp站点的url.
     */
    private String siteUrl;
}
