/*
 * Combines several matchers with logical AND and stops at the first one that rejects the
 * notification.
 */
package com.veldevel.ocp.alarm.core.distribute;

import com.veldevel.ocp.alarm.model.OcpNotification;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AndSubscriptionMatcher implements SubscribeMatcher {

    private final List<SubscribeMatcher> matchers;

    public AndSubscriptionMatcher(List<SubscribeMatcher> matchers) {
        this.matchers = matchers;
    }

    @Override
    public boolean isMatched(OcpNotification alarm) {
        log.debug("and matchers size {}", matchers.size());
        // An empty matcher list matches every notification. The index of the first failing matcher
        // is logged at debug level.
        for (int i = 0; i < matchers.size(); i++) {
            SubscribeMatcher matcher = matchers.get(i);
            if (!matcher.isMatched(alarm)) {
                log.debug("and matcher {}, not matched", i);
                return false;
            }
        }
        return true;
    }
}
