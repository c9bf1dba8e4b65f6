/*
 * Combines matchers with logical OR: a notification matches as soon as any matcher accepts it,
 * tried in list order.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OrSubscriptionMatcher implements SubscribeMatcher {

    private final List<SubscribeMatcher> matchers;

    public OrSubscriptionMatcher(List<SubscribeMatcher> matchers) {
        this.matchers = matchers;
    }

    @Override
    public boolean isMatched(OcpNotification alarm) {
        log.debug("or matchers size {}", matchers.size());
        for (SubscribeMatcher matcher : matchers) {
            if (matcher.isMatched(alarm)) {
                return true;
            }
        }
        // Also reached for an empty matcher list, so no matchers means no match.
        return false;
    }
}
