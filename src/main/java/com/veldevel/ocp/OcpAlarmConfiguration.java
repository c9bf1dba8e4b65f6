/*
 * Defines the alarm module's helper beans, its two metric query beans, two fixed-size thread pools
 * and an in-memory meter registry, and also drives the module's own startup and polling. Once the
 * application is ready it runs the initialize service a single time. Three scheduled methods each
 * load every cluster overview from the repository and hand the list to the event service, which
 * collects MView refresh errors, MView refresh delays and session kill delays. Each schedule reads
 * its delay from a property that defaults to 60000 ms and uses the same value as its initial
 * delay, so the first run waits one full period after startup.
 */
package com.veldevel.ocp;

import com.veldevel.ocp.alarm.OcpAlarmEventService;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.core.detect.metrics.AlarmMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.ISqlMetricQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.SqlMetricsQuery;
import com.veldevel.ocp.alarm.helper.LabelsProcessor;
import com.veldevel.ocp.alarm.helper.LogAlarmLevelHelper;
import com.veldevel.ocp.alarm.service.OcpAlarmInitializeService;
import com.veldevel.ocp.alarm.service.OcpAlarmMetaService;
import com.veldevel.ocp.alarm.service.SqlAggregateDataService;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.monitor.MetricQueryService;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The beans that the alarm module names and nobody defines, and the parts that nothing else starts.
 */
@Configuration
public class OcpAlarmConfiguration {

    @Autowired
    private OcpAlarmInitializeService ocpAlarmInitializeService;

    @Autowired
    private OcpAlarmEventService ocpAlarmEventService;

    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;

    @Bean
    public LabelsProcessor labelsProcessor(AlarmConfigurationManager configurationManager,
            MessageSource messageSource) {
        return LabelsProcessor.create(configurationManager, messageSource);
    }

    @Bean
    public LogAlarmLevelHelper logAlarmLevelHelper(AlarmConfigurationManager configurationManager) {
        return LogAlarmLevelHelper.create(configurationManager);
    }

    @Bean("metricsQuery")
    public IMetricsQuery metricsQuery(MetricQueryService metricQueryService, OcpAlarmMetaService metaService) {
        return new AlarmMetricsQuery(metricQueryService, metaService);
    }

    @Bean("sqlMetricsQuery")
    public ISqlMetricQuery sqlMetricsQuery(OcpAlarmMetaService metaService, SqlAggregateDataService dataService,
            AlarmPropertyManager alarmPropertyManager) {
        return new SqlMetricsQuery(metaService, dataService, alarmPropertyManager.getQuerySqlMetricLimit());
    }

    @Bean("notificationSendExecutor")
    public ThreadPoolTaskExecutor notificationSendExecutor() {
        // Eight threads for sending notifications. Core and max sizes are equal, so the pool stays
        // at eight threads and any extra tasks wait in the queue.
        return executor("alarm-send-", 8);
    }

    @Bean("alarmDetectMetricExecutor")
    public ThreadPoolTaskExecutor alarmDetectMetricExecutor() {
        // Four threads for metric detection, sized the same way as the send pool.
        return executor("alarm-detect-", 4);
    }

    @Bean
    public MeterRegistry meterRegistry() {
        // Meters recorded here are kept only in this process; this bean does not export them
        // anywhere.
        return new SimpleMeterRegistry();
    }

    /**
     * Tops up the global alarm tasks, without which no notification is ever made.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initializeAlarm() {
        // Runs after the context has fully started, so every bean the initializer needs is already
        // available.
        ocpAlarmInitializeService.initialize();
    }

    @Scheduled(fixedDelayString = "${ocp.alarm-event-mview-refresh-error-fixed-ms:60000}",
            initialDelayString = "${ocp.alarm-event-mview-refresh-error-fixed-ms:60000}")
    public void collectMViewRefreshErrorForAlarm() {
        // Every run loads the full cluster list, so clusters added or removed between runs are
        // picked up without a restart.
        ocpAlarmEventService.collectMViewRefreshErrorForAlarm(obClusterOverviewRepository.findAll());
    }

    @Scheduled(fixedDelayString = "${ocp.alarm-event-mview-refresh-delay-fixed-ms:60000}",
            initialDelayString = "${ocp.alarm-event-mview-refresh-delay-fixed-ms:60000}")
    public void collectMViewRefreshDelayForAlarm() {
        ocpAlarmEventService.collectMViewRefreshDelayForAlarm(obClusterOverviewRepository.findAll());
    }

    @Scheduled(fixedDelayString = "${ocp.alarm-event-session-kill-delay-fixed-ms:60000}",
            initialDelayString = "${ocp.alarm-event-session-kill-delay-fixed-ms:60000}")
    public void collectSessionKillDelay() {
        ocpAlarmEventService.collectSessionKillDelay(obClusterOverviewRepository.findAll());
    }

    /**
     * Both core and max size are set to size. With the executor's default unbounded queue, extra
     * threads beyond the core would never start, so this keeps the thread count fixed. The
     * executor is returned unstarted; as a bean, Spring calls its afterPropertiesSet to start it.
     */
    private static ThreadPoolTaskExecutor executor(String prefix, int size) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(size);
        executor.setMaxPoolSize(size);
        // Threads are named with the prefix followed by a counter starting at 1, for example
        // alarm-send-1, which tells the two pools apart in thread dumps.
        executor.setThreadNamePrefix(prefix);
        return executor;
    }
}
