/*
 * Decides for the whole application whether an alarm is silenced, by combining the active alarm
 * filters with the set of enabled alarm types. A refresh loads the filters active at a given time
 * and passes them to the versioned factory. It then builds a new combined silencer over the
 * factory's products and reloads the enabled types from the alarm rules. Each check first lets a
 * merge service substitute an adapted alarm. The alarm is then silenced if any filter matches or
 * if its type is not enabled.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmDetectRule;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.service.AlarmMergeService;
import com.veldevel.ocp.alarm.service.OcpAlarmDetectRuleService;
import com.veldevel.ocp.alarm.service.OcpAlarmFilterService;
import com.veldevel.ocp.alarm.service.OcpAlarmRuleService;
import com.veldevel.ocp.common.util.StringUtils;

import jakarta.annotation.PostConstruct;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GlobalSilencer implements IAlarmSilencer {

    /**
     * One factory instance serves every refresh, and its listProducts result becomes the list of
     * filter silencers.
     */
    private SilencerFactory silencerFactory = new SilencerFactory();

    /**
     * Defaults to true; when it is false, init skips the startup refresh and filters stay empty
     * until refresh is called.
     */
    @Value("${ocp.alarm.enabled:true}")
    private boolean scheduleEnabled;

    @Autowired
    private OcpAlarmFilterService ocpAlarmFilterService;

    @Autowired
    private OcpAlarmRuleService ocpAlarmRuleService;

    @Autowired
    private OcpAlarmDetectRuleService ocpAlarmDetectRuleService;

    @Autowired(required = false)
    private List<AlarmMergeService> alarmMergeServices = Collections.emptyList();

    /**
     * Starts empty, so checks made before the first refresh match no filter. Each refresh replaces
     * it whole.
     */
    private CombinedAlarmSilencer combinedAlarmSilencer = new CombinedAlarmSilencer(Collections.emptyList());

    //Enabled alarm types.
    volatile Set<String> enabledAlarmTypes = new HashSet<>();

    //All alarm types loaded currently.
    volatile Set<String> allAlarmTypes = new HashSet<>();

    @PostConstruct
    public void init() {
        if (scheduleEnabled) {
            refresh(OffsetDateTime.now());
        }
    }

    public void refresh(OffsetDateTime now) {
        List<OcpAlarmFilter> ocpAlarmFilters = ocpAlarmFilterService.listAllActive(now);
        List<SilencerConfig> silencerConfigs = ocpAlarmFilters.stream().map(SilencerConfig::new).collect(Collectors.toList());
        // When no filter is active, the factory is cleared first, and the refresh below then runs
        // with the empty config list.
        if (CollectionUtils.isEmpty(silencerConfigs)) {
            log.debug("active alarm filter is empty, clear silencer.");
            silencerFactory.clear();
        }

        int refresh = silencerFactory.refresh(silencerConfigs);
        List<AlarmFilterSilencer> filterSilencers = this.silencerFactory.listProducts();
        if (refresh > 0) {
            log.info("alarm filter refresh count {}, filterSilencers length: {}", refresh, filterSilencers.size());
        }
        // A new combined silencer is built on every refresh, even when the refresh count is zero.
        combinedAlarmSilencer = new CombinedAlarmSilencer(filterSilencers);
        refreshEnabledAlarmTypes();
    }

    /**
     * Only rules with isEnabled set add to the enabled set, and that set is swapped, with a log
     * line, only when its contents differ. allAlarmTypes is always replaced and also holds
     * disabled rules' types, so a known but disabled type does not trigger a reload on every
     * check.
     */
    public void refreshEnabledAlarmTypes() {
        Map<String, List<OcpAlarmDetectRule>> detectRules = ocpAlarmDetectRuleService.getAllAlarmDetectRules();
        List<OcpAlarmRule> alarmRules = ocpAlarmRuleService.listAll(detectRules);
        Set<String> enabledAlarmTypes = alarmRules.stream().filter(OcpAlarmRule::isIsEnabled).map(OcpAlarmRule::getAlarmType).collect(Collectors.toSet());
        if (!CollectionUtils.isEqualCollection(enabledAlarmTypes, this.enabledAlarmTypes)) {
            log.info("enabled alarm types changed, previous={}, current={}", alarmTypesString(this.enabledAlarmTypes), alarmTypesString(enabledAlarmTypes));
            this.enabledAlarmTypes = enabledAlarmTypes;
        }
        allAlarmTypes = alarmRules.stream().map(OcpAlarmRule::getAlarmType).collect(Collectors.toSet());
    }

    @Override
    public boolean isSilenced(OcpAlarm alarm) {
        // A type missing from the last rule load triggers a rule reload, so a newly added rule
        // takes effect without a full refresh; a type with no rule at all reloads on every check.
        if (!allAlarmTypes.contains(alarm.getAlarmType())) {
            refreshEnabledAlarmTypes();
        }
        OcpAlarm alarmForCheck = adaptAlarmForSilenceCheck(alarm);
        // Filters are matched against the adapted alarm, but the enabled-type test uses the
        // original alarm's type.
        return combinedAlarmSilencer.isSilenced(alarmForCheck)
                // Note: the logic relies on the assumption that refresh firstly, then this method will be called.
                || !enabledAlarmTypes.contains(alarm.getAlarmType());
    }

    /**
     * Merge services are asked in order and the first non-null adaptation wins; with no services,
     * or no adaptation, the alarm is checked unchanged.
     */
    private OcpAlarm adaptAlarmForSilenceCheck(OcpAlarm alarm) {
        for (AlarmMergeService mergeService : alarmMergeServices) {
            OcpAlarm adapted = mergeService.adaptAlarmForSilenceCheck(alarm);
            if (adapted != null) {
                return adapted;
            }
        }
        return alarm;
    }

    private String alarmTypesString(Set<String> alarmTypes) {
        return StringUtils.join(alarmTypes, ",");
    }

}
