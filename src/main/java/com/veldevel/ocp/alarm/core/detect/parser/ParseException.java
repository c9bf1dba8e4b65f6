package com.veldevel.ocp.alarm.core.detect.parser;

/**
 * Thrown when a rule expression does not follow the expression grammar.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
