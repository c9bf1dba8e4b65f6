/*
 * Binds alarm-related settings from Spring configuration into one injectable bean. Each field is
 * filled from a property key and falls back to the default after the colon when the key is absent.
 * Lombok generates a getter and setter for every field, so callers read values through accessors.
 * Because the bean is refresh-scoped, a Spring Cloud context refresh rebuilds it and re-resolves
 * every placeholder, so callers holding the proxy see new values without a restart.
 */
package com.veldevel.ocp.alarm.configuration;

import com.veldevel.ocp.core.property.PropertyFacade;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Slf4j
@Getter
@Setter
@RefreshScope
@Component
public class AlarmPropertyManager {

    @Value("${ocp.alarm.event.resend-interval-seconds:90}")
    private int resentIntervalSeconds;

    /**
     * Unlike the second- and minute-based durations around it, this timeout is in milliseconds, so
     * the default 10000 is ten seconds.
     */
    @Value("${ocp.alarm.send.once-timeout-ms:10000}")
    private int onceTimeout;

    @Value("${ocp.alarm.send.once-retry-times:1}")
    private int onceRetryTimes;

    @Value("${ocp.alarm.send.batch-max:20}")
    private int maxNumOneFetch;

    @Value("${ocp.alarm.send.will-be-sent-in-period-seconds:1800}")
    private int willBeSentWithinPeriodSeconds;

    @Value("${ocp.alarm.send.total-timeout-seconds:60}")
    private int totalTimeoutSeconds;

    @Value("${ocp.alarm.send.total-failed-retry-times:3}")
    private int totalRetryTimes;

    @Value("${ocp.alarm.send.retry-timeout-minutes:60}")
    private int retryTimeoutMinutes;

    @Value("${ocp.alarm.notification.expired-days:90}")
    private int expiredDays;

    @Value("${ocp.event.snapshot.maxage-days:90}")
    private int agentSnapshotMaxAgeDays;

    @Value("${ocp.alarm.resolve-timeout-minutes:60}")
    private int alarmResolveTimeoutMinutes;

    @Value("${ocp.alarm.notification.archive-batch-count:3000}")
    private int archiveBatchCount;

    @Value("${ocp.alarm.notification.archive-once-times:100}")
    private int archiveOnceTimes;

    /**
     * Stored as a long although the default fits in an int, so a configured limit above the int
     * range still binds.
     */
    @Value("${ocp.alarm.query.sql.metric-limit:2000}")
    private long querySqlMetricLimit;

    @Value("${ocp.alarm.query.metric-offset-seconds:10}")
    private long alarmQueryMetricOffsetSeconds;

    @Value("${ocp.alarm.query.second.metric-window-ratio:6}")
    private long alarmQuerySecondMetricWindowRatio;

    @Value("${ocp.alarm.query.minute.metric-window-ratio:3}")
    private long alarmQueryMinuteMetricWindowRatio;

    @Value("${ocp.alarm.host.property:svr_ip}")
    private String hostAlarmProperty;

    /**
     * The default after the colon is empty, so an unset key still resolves instead of failing
     * placeholder resolution at startup.
     */
    @Value("${ocp.alarm.auto.resolved.alarm-types:}")
    private String autoResolvedAlarmTypes;

    @Value("${ocp.alarm.detect.too-many-targets-alarm-threshold:20}")
    private int alarmDetectTooManyTargetsAlarmThreshold;

    /**
     * Spring converts the property text to the Boolean wrapper; the default is true.
     */
    @Value("${ocp.alarm.exporter.host-merge.enabled:true}")
    private Boolean exporterHostMergeEnabled;

    @Value("${ocp.alarm.metric-query-pre-offset-minutes:5}")
    private long queryMetricPreOffsetMinutes;

    @Value("${ocp.alarm.related.tenant_ip-limited-size:30}")
    private int alarmRelatedTenantIPLimitedSize;

    @Value("${ocp.alarm.metric-query-post-offset-minutes:5}")
    private long queryMetricPostOffsetMinutes;

    @Value("${ocp.alarm.event-for-notification-expired-minutes:10}")
    private long alarmEventForNotificationExpiredMinutes;

    @Value("${ocp.alarm.event-for-snapshot-expired-minutes:30}")
    private long alarmEventForSnapshotExpiredMinutes;

    @Value("${ocp.alarm.event-for-selfcure-expired-minutes:5}")
    private long alarmEventForSelfcureExpiredMinutes;

    @Value("${ocp.alarm.event-readable-cluster-auth:true}")
    private Boolean alarmEventReadableClusterAuth;

    /**
     * Millisecond interval; the default 60000 equals one minute, as do the other fixed-ms defaults
     * below.
     */
    @Value("${ocp.alarm-event-mview-refresh-error-fixed-ms:60000}")
    private long eventMViewRefreshErrorFixedMs;

    @Value("${ocp.alarm-event-mview-refresh-delay-fixed-ms:60000}")
    private long eventMViewRefreshDelayFixedMs;

    @Value("${ocp.alarm-event-mview-refresh-error-collect-enable:true}")
    private Boolean eventMViewRefreshErrorCollectEnable;

    @Value("${ocp.alarm-event-mview-refresh-delay-collect-enable:true}")
    private Boolean eventMViewRefreshDelayCollectEnable;

    @Value("${ocp.alarm-event-session-kill-delay-fixed-ms:60000}")
    private long eventSessionKillDelayFixedMs;

    @Value("${ocp.alarm-event-session-kill-delay-collect-enable:true}")
    private Boolean eventSessionKillDelayCollectEnable;

    @Value("${ocp.alarm.overview.refresh-event-to-metric-second:60}")
    private int alarmOverviewRefreshEventToMetricSecond;

    @Value("${ocp.alarm.overview.refresh-event-collect-second:10}")
    private int alarmOverviewRefreshEventCollectSecond;

    @Value("${ocp.alarm.overview.refresh-event-search-count:2000}")
    private int alarmOverviewRefreshEventSearchCount;

    @Value("${ocp.alarm.overview.refresh-event-enable:true}")
    private Boolean alarmOverviewRefreshEventEnable;

    /**
     * The default of 168 hours equals seven days.
     */
    @Value("${ocp.alarm.overview.refresh-top-interval-hour:168}")
    private int alarmOverviewRefreshTopIntervalHour;

    /**
     * The outer #{...} makes this a SpEL expression: the property text, or the inline default, is
     * evaluated as a map literal. A configured value must therefore also use SpEL map syntax, such
     * as {"key":5}. The default yields four entries, two with value 10 and two with value 3.
     */
    @Value("#{${ocp.alarm.overview.refresh-top-count:{\"overview_top_display_count\":10,"
            + "\"overview_top_store_buffer\":10,\"overview_target_sub_top_display_count\":3,"
            + "\"overview_target_sub_top_store_buffer\":3}}}")
    private Map<String, Integer> alarmOverviewRefreshTopCountConf;

    @Value("${ocp.alarm.overview.refresh-top-enable:true}")
    private Boolean alarmOverviewRefreshTopEnable;

    @Value("${ocp.alarm.overview.refresh-top-preserve-days:365}")
    private int alarmOverviewRefreshTopPreserveDays;

    @Value("${ocp.alarm.overview.active-info-search-page-size:50}")
    private int alarmOverviewActiveInfoSearchPageSize;

    /**
     * Kept as a single comma-separated string, with a default of 1,2,3; this bean does not split
     * it into separate levels.
     */
    @Value("${ocp.alarm.obstack.collect.support-level-list:1,2,3}")
    private String obstackCollectSupportLevelList;

    @Autowired
    private PropertyFacade propertyFacade;
}
