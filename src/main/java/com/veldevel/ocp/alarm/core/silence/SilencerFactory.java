/*
 * Versioned factory whose creator builds an AlarmFilterSilencer from the filter held in each
 * SilencerConfig; the base class decides when the creator runs.
 */
package com.veldevel.ocp.alarm.core.silence;

import com.veldevel.ocp.alarm.utils.factory.IVersionalProductCreator;
import com.veldevel.ocp.alarm.utils.factory.VersionalProductFactory;

public class SilencerFactory extends VersionalProductFactory<SilencerConfig, AlarmFilterSilencer> {
    public SilencerFactory() {
        super(silencerCreator());
    }

    private static IVersionalProductCreator<SilencerConfig, AlarmFilterSilencer> silencerCreator() {
        return (config) -> new AlarmFilterSilencer(config.getConfig());
    }
}
