package com.veldevel.ocp.core.event;

import java.util.HashMap;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a changed system parameter has not taken effect; the labels describe the
 * parameter and become the labels of the alarm raised for it.
 */
public class SystemParameterNotTakenEffectEvent extends ApplicationEvent {

    private final HashMap<String, String> labels;

    public SystemParameterNotTakenEffectEvent(Object source, HashMap<String, String> labels) {
        super(source);
        this.labels = labels;
    }

    public HashMap<String, String> getLabels() {
        return labels;
    }
}
