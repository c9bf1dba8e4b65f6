/*
 * Builds AlarmRuleDetector instances for alarm rules in one of two ways. The first is a creation
 * function handed to the generic superclass, which takes a DetectorConfig. The second is
 * createDetectorByRule, which takes a rule directly. Both paths combine the injected metric and
 * SQL metric queries, the label configuration fetched at creation time, the too-many-targets
 * threshold, the resend interval and the merge services. They stamp each detector with the current
 * time.
 */
package com.veldevel.ocp.alarm.core.detect;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.configuration.AlarmConfigurationManager;
import com.veldevel.ocp.alarm.configuration.AlarmPropertyManager;
import com.veldevel.ocp.alarm.configuration.LabelsConfiguration;
import com.veldevel.ocp.alarm.core.detect.metrics.IMetricsQuery;
import com.veldevel.ocp.alarm.core.detect.metrics.ISqlMetricQuery;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.HostAlarmWrapperService;
import com.veldevel.ocp.alarm.utils.factory.VersionalProductFactory;
import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(name = {"ocp.alarm.enabled"}, havingValue = "true", matchIfMissing = true)
public class DetectorFactory extends VersionalProductFactory<DetectorConfig, AlarmRuleDetector> {
    private final IMetricsQuery metricsQuery;

    private final ISqlMetricQuery sqlMetricsQuery;

    private final AlarmConfigurationManager alarmConfigurationManager;

    // The threshold and the resend interval are read once from the property manager in the
    // constructor, and only createDetectorByRule uses these copies.
    private final int alarmDetectTooManyTargetsAlarmThreshold;

    private final int alarmResentIntervalSeconds;

    private final List<AlarmMergeService> alarmMergeServices;

    @Autowired
    public DetectorFactory(@Qualifier("metricsQuery") IMetricsQuery metricsQuery,
            @Qualifier("sqlMetricsQuery") ISqlMetricQuery sqlMetricsQuery,
            AlarmConfigurationManager alarmConfigurationManager,
            AlarmPropertyManager alarmPropertyManager,
            HostAlarmWrapperService hostAlarmWrapperService,
            AlarmTargetService alarmTargetService,
            List<AlarmMergeService> alarmMergeServices) {
        // The function given to the superclass reads both property values from
        // alarmPropertyManager each time it runs. Detectors built through it therefore see the
        // values current at that moment, not the copies stored in the fields below.
        super(config ->
                createDetector(metricsQuery, sqlMetricsQuery, alarmConfigurationManager, config,
                        alarmPropertyManager.getAlarmDetectTooManyTargetsAlarmThreshold(),
                        alarmPropertyManager.getResentIntervalSeconds(),
                        hostAlarmWrapperService, alarmTargetService, alarmMergeServices));
        this.metricsQuery = metricsQuery;
        this.sqlMetricsQuery = sqlMetricsQuery;
        this.alarmConfigurationManager = alarmConfigurationManager;
        this.alarmDetectTooManyTargetsAlarmThreshold =
                alarmPropertyManager.getAlarmDetectTooManyTargetsAlarmThreshold();
        this.alarmResentIntervalSeconds = alarmPropertyManager.getResentIntervalSeconds();
        this.alarmMergeServices = alarmMergeServices;
    }

    // Takes the rule out of the config and fetches the labels configuration anew on every call, so
    // a change in the configuration manager reaches the next detector built. The creation time
    // passed on is the current wall-clock milliseconds.
    private static AlarmRuleDetector createDetector(IMetricsQuery metricsQuery,
            ISqlMetricQuery sqlMetricsQuery,
            AlarmConfigurationManager alarmConfigurationManager,
            DetectorConfig config,
            int alarmDetectTooManyTargetsAlarmThreshold,
            int resendIntervalSeconds,
            HostAlarmWrapperService hostAlarmWrapperService,
            AlarmTargetService alarmTargetService,
            List<AlarmMergeService> alarmMergeServices) {
        log.debug("Create detector, config={}", JsonUtils.toJsonString(config));
        OcpAlarmRule rule = config.getConfig();
        LabelsConfiguration labelsConfiguration = alarmConfigurationManager.getLabelsConfiguration();
        return new AlarmRuleDetector(metricsQuery, sqlMetricsQuery, labelsConfiguration, rule,
                System.currentTimeMillis(), alarmDetectTooManyTargetsAlarmThreshold,
                resendIntervalSeconds, hostAlarmWrapperService, alarmTargetService, alarmMergeServices);
    }

    // The caller supplies the host wrapper and target services, because the constructor does not
    // keep the injected ones. Validate.notNull throws NullPointerException when rule is null,
    // before any detector is built.
    public AlarmRuleDetector createDetectorByRule(OcpAlarmRule rule,
            HostAlarmWrapperService hostAlarmWrapperService,
            AlarmTargetService alarmTargetService) {
        Validate.notNull(rule);
        LabelsConfiguration labelsConfiguration = alarmConfigurationManager.getLabelsConfiguration();
        return new AlarmRuleDetector(metricsQuery, sqlMetricsQuery, labelsConfiguration, rule,
                System.currentTimeMillis(),
                this.alarmDetectTooManyTargetsAlarmThreshold,
                this.alarmResentIntervalSeconds,
                hostAlarmWrapperService,
                alarmTargetService,
                alarmMergeServices);
    }
}
