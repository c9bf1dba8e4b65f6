/*
 * Wraps the matchers a subclass supplies into one matcher that accepts an alarm only when all
 * accept it.
 */
package com.veldevel.ocp.alarm.core.match;

import java.util.List;

public abstract class AbstractMatcherBuilder {
    public IEventMatcher build() {
        List<IEventMatcher> iEventMatchers = buildMatchers();
        return new AndEventMatcher(iEventMatchers);
    }

    abstract List<IEventMatcher> buildMatchers();
}
