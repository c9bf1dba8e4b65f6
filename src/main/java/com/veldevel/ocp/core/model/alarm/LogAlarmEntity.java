package com.veldevel.ocp.core.model.alarm;

import com.veldevel.ocp.alarm.model.LogAlarm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The stored form of a log alarm detect rule: the JSON kept in the detect rule's expression column.
 * Its fields and types are those of {@link LogAlarm}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogAlarmEntity {

    private List<String> logLevels;

    private String metric;

    private LogAlarm.Keywords includeKeywords;

    private LogAlarm.Keywords excludeKeywords;
}
