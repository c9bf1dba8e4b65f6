package com.veldevel.ocp.alarm.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the analyser is given about an alarm: the user's question and the alarm's main fields.
 */
@Data
@NoArgsConstructor
public class AlarmPromptPayload {

    private String content;
    private String alarmType;
    private String alarmName;
    private String alarmTarget;
    private String alarmLevel;
    private String alarmScope;
    private String alarmDescription;

    public AlarmPromptPayload(String content) {
        this.content = content;
    }
}
