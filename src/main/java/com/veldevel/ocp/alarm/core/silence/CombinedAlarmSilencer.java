/*
 * Silences an alarm when any wrapped silencer does, checking in list order and stopping at the
 * first hit; an empty list silences nothing.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CombinedAlarmSilencer implements IAlarmSilencer {

    private final List<? extends IAlarmSilencer> silencerList;

    CombinedAlarmSilencer(List<? extends IAlarmSilencer> silencerList) {
        this.silencerList = silencerList;
    }

    @Override
    public boolean isSilenced(OcpAlarm alarm) {
        for (IAlarmSilencer silencer : silencerList) {
            if (silencer.isSilenced(alarm)) {
                return true;
            }
        }

        return false;
    }

}
