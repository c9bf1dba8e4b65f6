package com.veldevel.ocp.core.property;

import com.veldevel.ocp.common.host.HostUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Platform settings read from the Spring environment (application.yml, system properties,
 * environment variables), so a changed value is seen on the next read.
 */
@Component
public class PropertyManager {

    static final String OCP_SITE_URL = "ocp.site.url";

    static final String ALARM_CHANNEL_ENABLED = "ocp.alarm.channel.enabled";

    @Autowired
    private Environment environment;

    /**
     * The base URL at which users reach this server, without a trailing slash: {@code ocp.site.url},
     * or when that is not set, http on this host's address, the server port and context path.
     */
    public String getOcpAddress() {
        String siteUrl = environment.getProperty(OCP_SITE_URL);
        if (StringUtils.isBlank(siteUrl)) {
            siteUrl = String.format("http://%s:%s%s", HostUtils.getLocalIp(),
                    environment.getProperty("server.port", "8080"),
                    environment.getProperty("server.servlet.context-path", ""));
        }
        return StringUtils.removeEnd(siteUrl.trim(), "/");
    }

    /**
     * Whether users may modify alarm channels ({@code ocp.alarm.channel.enabled}, default true).
     */
    public boolean isAlarmChannelEnabled() {
        return environment.getProperty(ALARM_CHANNEL_ENABLED, Boolean.class, true);
    }
}
