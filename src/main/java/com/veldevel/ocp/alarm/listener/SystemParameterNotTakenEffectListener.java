/*
 * Turns each SystemParameterNotTakenEffectEvent into an OCP alarm with service scope and alarm
 * type system_parameter_not_taken_effect. The alarm carries a copy of the event's labels and is
 * passed to OcpAlarmService.create.
 */
package com.veldevel.ocp.alarm.listener;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.core.event.SystemParameterNotTakenEffectEvent;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SystemParameterNotTakenEffectListener
        implements ApplicationListener<SystemParameterNotTakenEffectEvent> {

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Override
    public void onApplicationEvent(SystemParameterNotTakenEffectEvent applicationEvent) {
        HashMap<String, String> inputLabels = applicationEvent.getLabels();
        OcpAlarm alarm = new OcpAlarm();
        OcpLabels labels = new OcpLabels();
        // The entries are copied into a new OcpLabels, so the alarm does not share the event's
        // map.
        labels.putAll(inputLabels);
        alarm.setLabels(labels);
        alarm.setAppType(OcpAppType.OCP);
        alarm.setScope(OcpAlarmScope.SERVICE);
        alarm.setAlarmType("system_parameter_not_taken_effect");
        // Only the labels, app type, scope and alarm type are set before create.
        ocpAlarmService.create(alarm);
    }
}
