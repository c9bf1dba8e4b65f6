package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to analyse an alarm: what the user asks about it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlarmAnalyzeParam {

    private String content;
}
