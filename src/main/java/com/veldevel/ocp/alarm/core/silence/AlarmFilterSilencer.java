/*
 * Turns one stored alarm filter into a silencer. The constructor copies the filter's app type,
 * alarm types, scope, targets and labels into a match condition and builds a matcher from it once.
 * Each later check only asks that matcher whether the alarm matches. The filter's modification
 * time serves as the version that the versioned factory reads.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.core.match.EventMatchCondition;
import com.veldevel.ocp.alarm.core.match.EventMatcherBuilder;
import com.veldevel.ocp.alarm.core.match.IEventMatcher;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmFilter;
import com.veldevel.ocp.alarm.utils.factory.IVersionalProduct;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlarmFilterSilencer implements IAlarmSilencer, IVersionalProduct {

    private final OcpAlarmFilter filter;

    private final IEventMatcher matcher;

    public AlarmFilterSilencer(OcpAlarmFilter ocpAlarmFilter) {
        this.filter = ocpAlarmFilter;
        this.matcher = buildMatcher(ocpAlarmFilter);
    }

    private IEventMatcher buildMatcher(OcpAlarmFilter ocpAlarmFilter) {
        EventMatchCondition eventMatchCondition = EventMatchCondition.builder()
                .appType(ocpAlarmFilter.getAppType())
                .alarmTypes(ocpAlarmFilter.getAlarmTypes())
                .scope(ocpAlarmFilter.getScope())
                .alarmTargets(ocpAlarmFilter.getAlarmTargets())
                .alarmLabels(ocpAlarmFilter.getAlarmLabels())
                .build();
        return new EventMatcherBuilder(eventMatchCondition).build();
    }

    @Override
    public boolean isSilenced(OcpAlarm alarm) {
        // A null pointer raised while matching is logged and counted as not silenced, so a
        // malformed alarm still goes through rather than being dropped; other exceptions propagate
        // to the caller.
        try {
            return matcher.isMatched(alarm);
        } catch (NullPointerException e) {
            log.error("alarm silencer for alarm:{}, exception:", alarm, e);
            return false;
        }
    }

    @Override
    public OffsetDateTime getVersionTime() {
        return this.filter.getGmtModified();
    }
}
