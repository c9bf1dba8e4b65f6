package com.veldevel.ocp.common.trace;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * Carries the logging trace context (MDC: trace id, start time) of the submitting thread into a
 * task run on another thread, and puts the worker's own context back afterwards.
 */
public class TraceDecorator {

    public <T> Callable<T> decorate(Callable<T> task) {
        Map<String, String> submitterContext = MDC.getCopyOfContextMap();
        return () -> {
            Map<String, String> workerContext = MDC.getCopyOfContextMap();
            setContext(submitterContext);
            try {
                return task.call();
            } finally {
                setContext(workerContext);
            }
        };
    }

    private static void setContext(Map<String, String> context) {
        if (context == null) {
            MDC.clear();
        } else {
            MDC.setContextMap(context);
        }
    }
}
