/*
 * The Spring constructor reads the YAML from the class path and the fallback site URL from the
 * property manager, then delegates to the package-private constructor, which also accepts a
 * configuration built elsewhere. complete fills in the system section in place before the
 * configuration is stored, so every getter sees a system with a time zone and with the fallback
 * site URL when the file gives none. The getters return the stored objects themselves, so a caller
 * that changes them changes the shared configuration.
 */
package com.veldevel.ocp.alarm.configuration;

import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.core.property.PropertyManager;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Loads the alarm configuration (labels, system, aggregation, tasks and log levels) once, from the
 * YAML file {@value #CONFIGURATION_FILE} on the class path. A system without a time zone gets the
 * JVM's, and one without a site URL gets the server's address.
 */
@Slf4j
@Component
public class AlarmConfigurationManager {

    static final String CONFIGURATION_FILE = "alarm-config.yml";

    private final AlarmConfiguration alarmConfiguration;

    @Autowired
    public AlarmConfigurationManager(PropertyManager propertyManager) {
        this(load(CONFIGURATION_FILE), propertyManager.getOcpAddress());
    }

    AlarmConfigurationManager(AlarmConfiguration configuration, String defaultSiteUrl) {
        this.alarmConfiguration = complete(configuration, defaultSiteUrl);
        // The file must contain a tasks section: this log line reads tasks.globals, and tasks has
        // no default, so construction fails here without it.
        log.info("alarm configuration loaded, timeZone={}, siteUrl={}, globalTasks={}",
                alarmConfiguration.getSystem().getDefaultTimeZone(), alarmConfiguration.getSystem().getSiteUrl(),
                alarmConfiguration.getTasks().getGlobals().size());
    }

    static AlarmConfiguration load(String resource) {
        // Try-with-resources closes the stream whether reading succeeds or fails. A missing
        // resource makes getInputStream throw an IOException, which lands in the same catch.
        try (InputStream in = new ClassPathResource(resource).getInputStream()) {
            return JacksonFactory.yamlMapper().readValue(in, AlarmConfiguration.class);
        } catch (IOException e) {
            // Rethrowing unchecked lets the failure abort bean creation, so the application stops
            // at startup instead of running without an alarm configuration.
            throw new IllegalStateException("cannot load alarm configuration " + resource, e);
        }
    }

    private static AlarmConfiguration complete(AlarmConfiguration configuration, String defaultSiteUrl) {
        SystemConfiguration system = configuration.getSystem();
        if (system == null) {
            system = new SystemConfiguration();
            configuration.setSystem(system);
        }
        // For example, a file with no defaultTimeZone on a JVM whose default zone is UTC ends up
        // with UTC.
        if (system.getDefaultTimeZone() == null) {
            system.setDefaultTimeZone(ZoneId.systemDefault());
        }
        // A URL made only of spaces also counts as missing and is replaced.
        if (StringUtils.isBlank(system.getSiteUrl())) {
            system.setSiteUrl(defaultSiteUrl);
        }
        return configuration;
    }

    public AlarmConfiguration getAlarmConfiguration() {
        return alarmConfiguration;
    }

    public LabelsConfiguration getLabelsConfiguration() {
        return alarmConfiguration.getLabels();
    }

    public SystemConfiguration getSystemConfiguration() {
        return alarmConfiguration.getSystem();
    }

    public TasksConfiguration getTasksConfiguration() {
        return alarmConfiguration.getTasks();
    }

    public List<LogAlarmLevel> getLogAlarmLevels() {
        return alarmConfiguration.getLogAlarmLevels();
    }

    /**
     * The label aliases: label -> the other name its value is also put under.
     */
    public Map<String, String> getLabelsAlias() {
        // The labels section must be present, because labels has no default and this call reads
        // through it.
        return alarmConfiguration.getLabels().getAlias();
    }
}
