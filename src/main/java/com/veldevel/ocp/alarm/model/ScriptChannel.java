package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * Settings of a script channel: either the script itself (scriptContentEnabled) or a command that
 * runs a script file of the channel script directory.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldNameConstants
public class ScriptChannel {

    private Boolean scriptContentEnabled;
    private String scriptContent;
    private String scriptCommandTemplate;

    /**
     * File name of the script under the channel script directory.
     */
    private String scriptPath;
}
