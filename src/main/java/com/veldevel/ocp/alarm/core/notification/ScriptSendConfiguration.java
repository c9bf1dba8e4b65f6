package com.veldevel.ocp.alarm.core.notification;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where channel scripts live and how long one run may take.
 */
@Getter
@AllArgsConstructor
public class ScriptSendConfiguration {

    private final String scriptDirectory;

    private final Duration onceTimeout;
}
