/*
 * Registers one fixed-delay job per ScheduleTemplateFactory bean with Spring's scheduler. Each
 * tick asks the factory for a new template and hands it to TaskInstanceManager. The delay counts
 * from the end of the previous tick, but submission returns without waiting for the run. Ticks
 * therefore never wait for runs, and only the singleton check against RUNNING rows keeps runs of
 * one template apart.
 */
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Template;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

/**
 * Submits every {@link ScheduleTemplateFactory} bean through the task engine at its own interval,
 * {@code ocp.task.schedule.<bean name>.interval.seconds} (default 3600), the first time
 * {@code ocp.task.schedule.initial-delay.seconds} (default 60) after the start. A singleton
 * factory is skipped while an instance of its template name is RUNNING.
 */
@Slf4j
@Component
public class ScheduleTemplateRunner implements SchedulingConfigurer {

    private static final long DEFAULT_INTERVAL_SECONDS = 3600L;

    private static final long DEFAULT_INITIAL_DELAY_SECONDS = 60L;

    /**
     * Keyed by bean name, which also names the interval property; left null when no factory bean
     * exists.
     */
    @Autowired(required = false)
    private Map<String, ScheduleTemplateFactory> factories;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private Environment environment;

    @Override
    public void configureTasks(ScheduledTaskRegistrar registrar) {
        if (factories == null) {
            return;
        }
        Duration initialDelay = Duration.ofSeconds(environment.getProperty(
                "ocp.task.schedule.initial-delay.seconds", Long.class, DEFAULT_INITIAL_DELAY_SECONDS));
        factories.forEach((beanName, factory) -> {
            // A bean named diskCheck reads ocp.task.schedule.diskCheck.interval.seconds and runs
            // every 3600 seconds when it is unset.
            Duration interval = Duration.ofSeconds(environment.getProperty(
                    "ocp.task.schedule." + beanName + ".interval.seconds", Long.class, DEFAULT_INTERVAL_SECONDS));
            log.info("schedule {} every {}", beanName, interval);
            registrar.addFixedDelayTask(new FixedDelayTask(() -> submit(factory), interval, initialDelay));
        });
    }

    /**
     * Submits one run of the factory's template unless it is a singleton with a run still going.
     */
    public void submit(ScheduleTemplateFactory factory) {
        // Failures from the factory, the lookup or the submission are logged and the round is
        // dropped; the next tick tries again.
        try {
            Template template = factory.getTemplate();
            // Only the template name is checked, so singleton factories whose templates share a
            // name block each other.
            if (factory.isSingleton()
                    && taskInstanceRepository.existsByNameAndState(template.getName(), TaskState.RUNNING.getValue())) {
                log.info("schedule '{}' still running, this round skipped", template.getName());
                return;
            }
            // A fresh Context each round, so nothing carries over between runs; the manager adds
            // the instance id.
            taskInstanceManager.submitTaskBySystem(template, new Context());
        } catch (Exception e) {
            log.warn("schedule {} could not be submitted", factory.getClass().getSimpleName(), e);
        }
    }
}
