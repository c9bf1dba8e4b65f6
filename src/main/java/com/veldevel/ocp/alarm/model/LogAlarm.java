package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The detect definition of a log alarm rule: the log metric, the log levels, and the keywords
 * (regular expressions) that log lines must contain or must not contain. Stored as JSON in the
 * expression of the detect rule; the core LogAlarmEntity has the same fields and types.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogAlarm {

    /**
     * Log levels to match, e.g. "ERROR".
     */
    private List<String> logLevels;

    private String metric;

    private Keywords includeKeywords;

    private Keywords excludeKeywords;

    /**
     * Keywords (regular expressions) and how they combine, e.g. "AND" or "OR".
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Keywords {

        private List<String> keywords;

        private String relation;
    }
}
