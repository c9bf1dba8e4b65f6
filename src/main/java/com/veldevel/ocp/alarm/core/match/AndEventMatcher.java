/*
 * Matches an alarm by checking each wrapped matcher in list order, stopping at the first that
 * rejects it.
 */
package com.veldevel.ocp.alarm.core.match;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.util.List;

public class AndEventMatcher implements IEventMatcher {
    private final List<IEventMatcher> matchers;

    public AndEventMatcher(List<IEventMatcher> matchers) {
        this.matchers = matchers;
    }

    @Override
    public boolean isMatched(OcpAlarm alarm) {
        for (IEventMatcher matcher : matchers) {
            // Later matchers are not called once one fails, and an empty list matches every alarm.
            if (!matcher.isMatched(alarm)) {
                return false;
            }
        }
        return true;
    }
}
