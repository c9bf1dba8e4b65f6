/*
 * Each locale hook hands the alarm's labels to the matching hook of one labels callback, then
 * copies three display labels back onto the alarm. The order matters: the labels step runs first,
 * so the name, summary and description are read from the labels as that step left them.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.util.function.Consumer;

/**
 * Localizes an alarm: picks the display labels of the locale (as {@link LabelsL10nLocaleCallBack}
 * does) and copies the alarm's name, summary and description from them.
 */
public class AlarmL10nLocaleCallBack implements LocaleDetector.LocaleCallBack<OcpAlarm, Void> {

    /**
     * One delegate per instance, reused by every locale hook.
     */
    private final LabelsL10nLocaleCallBack labelsCallBack = new LabelsL10nLocaleCallBack();

    @Override
    public Void onCH(OcpAlarm alarm) {
        return apply(alarm, labelsCallBack::onCH);
    }

    @Override
    public Void onUS(OcpAlarm alarm) {
        return apply(alarm, labelsCallBack::onUS);
    }

    @Override
    public Void onTW(OcpAlarm alarm) {
        return apply(alarm, labelsCallBack::onTW);
    }

    @Override
    public Void onJP(OcpAlarm alarm) {
        return apply(alarm, labelsCallBack::onJP);
    }

    @Override
    public Void onUnknown(OcpAlarm alarm) {
        return apply(alarm, labelsCallBack::onUnknown);
    }

    private Void apply(OcpAlarm alarm, Consumer<OcpLabels> labelsStep) {
        // An alarm with no labels is left untouched; every hook returns null, since the result
        // type is Void.
        if (alarm == null || alarm.getLabels() == null) {
            return null;
        }
        OcpLabels labels = alarm.getLabels();
        labelsStep.accept(labels);
        // These reads come after labelsStep, so they see the localized labels, not the stored
        // ones.
        ConditionalExecutor.ifNotEmpty(labels.get("alarm_name"), alarm::setName);
        ConditionalExecutor.ifNotEmpty(labels.get("alarm_summary"), alarm::setSummary);
        ConditionalExecutor.ifNotEmpty(labels.get("alarm_description"), alarm::setDescription);
        return null;
    }
}
