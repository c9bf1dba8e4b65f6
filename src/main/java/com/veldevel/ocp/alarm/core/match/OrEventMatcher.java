/*
 * Combines matchers with logical OR. It checks them in list order, stops at the first that
 * accepts, and rejects when none accept or the list is empty.
 */
package com.veldevel.ocp.alarm.core.match;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.util.List;

public class OrEventMatcher implements IEventMatcher{
    private final List<IEventMatcher> matchers;

    public OrEventMatcher(List<IEventMatcher> matchers){
        this.matchers = matchers;
    }

    @Override
    public boolean isMatched(OcpAlarm alarm) {
        for (IEventMatcher matcher : matchers){
            if (matcher.isMatched(alarm)){
                return true;
            }
        }
        return false;
    }
}
