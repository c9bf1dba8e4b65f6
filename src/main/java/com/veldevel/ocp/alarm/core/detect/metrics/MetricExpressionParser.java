/*
 * Turns one text-format metric line such as name{label="value",...} value into a Metric holding
 * the name and the labels in written order. It reads the line one character at a time through a
 * state machine. It throws IllegalStateException when a label is not written as name="value" or
 * labels are not separated by commas.
 */
package com.veldevel.ocp.alarm.core.detect.metrics;

import com.veldevel.ocp.monitor.model.metric.Metric;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricExpressionParser {

    /**
     * Each state marks where the scanner is in the line; parse begins in Name and holds exactly
     * one state at a time.
     */
    enum State {
        Name,
        StartOfLabelName,
        EndOfName,
        Value,
        EndOfLabels,
        LabelName,
        LabelValueQuote,
        LabelValueEquals,
        LabelValue,
        NextLabel,
        LabelValueSlash
    }

    /**
     * Example: up{job="api", env = "prod"} 1 gives name "up" and labels job=api, env=prod in that
     * order; the trailing 1 goes into the value builder and is not part of the returned Metric.
     */
    public static Metric parse(String expression) {
        StringBuilder name = new StringBuilder();
        StringBuilder labelName = new StringBuilder();
        StringBuilder labelValue = new StringBuilder();
        StringBuilder value = new StringBuilder();
        // LinkedHashMap keeps labels in the order written; a repeated label name overwrites the
        // earlier value but keeps its first position.
        Map<String, String> labels = new LinkedHashMap<>();
        State state = State.Name;
        for (int c = 0; c < expression.length(); c++) {
            char charAt = expression.charAt(c);
            if (state.equals(State.Name)) {
                if (charAt == '{') {
                    state = State.StartOfLabelName;
                } else if (charAt == ' ' || charAt == '\t') {
                    state = State.EndOfName;
                } else {
                    name.append(charAt);
                }
            } else if (state.equals(State.EndOfName)) {
                if (charAt == ' ' || charAt == '\t') {
                    continue;
                }
                if (charAt == '{') {
                    state = State.StartOfLabelName;
                    continue;
                }
                // The first character after the name that is neither blank nor '{' starts the
                // value, so the line has no labels.
                value.append(charAt);
                state = State.Value;
            } else if (state.equals(State.StartOfLabelName)) {
                if (charAt == ' ' || charAt == '\t') {
                    continue;
                }
                // An empty block such as {} or { } yields a metric with no labels.
                if (charAt == '}') {
                    state = State.EndOfLabels;
                } else {
                    labelName.append(charAt);
                    state = State.LabelName;
                }
            } else if (state.equals(State.LabelName)) {
                if (charAt == '=') {
                    state = State.LabelValueQuote;
                } else if (charAt == '}') {
                    state = State.EndOfLabels;
                } else if (charAt == ' ' || charAt == '\t') {
                    // A blank after a label name allows spacing before '=', as in env = "prod";
                    // any other character then throws.
                    state = State.LabelValueEquals;
                } else {
                    labelName.append(charAt);
                }
            } else if (state.equals(State.LabelValueEquals)) {
                if (charAt == '=') {
                    state = State.LabelValueQuote;
                } else if (charAt == ' ' || charAt == '\t') {
                    continue;
                } else {
                    throw new IllegalStateException("Invalid expression: " + expression);
                }
            } else if (state.equals(State.LabelValueQuote)) {
                // Values must be double-quoted, so env=prod throws here.
                if (charAt == '"') {
                    state = State.LabelValue;
                } else if (charAt == ' ' || charAt == '\t') {
                    continue;
                } else {
                    throw new IllegalStateException("Invalid expression: " + expression);
                }
            } else if (state.equals(State.LabelValue)) {
                if (charAt == '\\') {
                    state = State.LabelValueSlash;
                } else if (charAt == '"') {
                    // The closing quote stores the pair and clears both builders, so the next
                    // label starts empty.
                    labels.put(labelName.toString(), labelValue.toString());
                    labelName.setLength(0);
                    labelValue.setLength(0);
                    state = State.NextLabel;
                } else {
                    labelValue.append(charAt);
                }
            } else if (state.equals(State.LabelValueSlash)) {
                // Only the character right after a backslash is decoded: \\ gives \, \n gives a
                // newline, \" gives ", and any other pair such as \q is kept as the two
                // characters.
                state = State.LabelValue;
                if (charAt == '\\') {
                    labelValue.append('\\');
                } else if (charAt == 'n') {
                    labelValue.append('\n');
                } else if (charAt == '"') {
                    labelValue.append('"');
                } else {
                    labelValue.append('\\').append(charAt);
                }
            } else if (state.equals(State.NextLabel)) {
                // After a quoted value only ',', '}' or blanks may follow; a trailing comma as in
                // {a="1",} still closes cleanly through StartOfLabelName.
                if (charAt == ',') {
                    state = State.StartOfLabelName;
                } else if (charAt == '}') {
                    state = State.EndOfLabels;
                } else if (charAt != ' ' && charAt != '\t') {
                    throw new IllegalStateException("Invalid expression: " + expression);
                }
            } else if (state.equals(State.EndOfLabels)) {
                if (charAt == ' ' || charAt == '\t') {
                    continue;
                }
                value.append(charAt);
                state = State.Value;
            } else if (state.equals(State.Value)) {
                if (charAt == ' ' || charAt == '\t') {
                    // The first blank after the value stops the scan, so anything later on the
                    // line, such as a timestamp, is ignored.
                    break;
                }
                value.append(charAt);
            }
        }
        // If the line ends inside a quoted value, that label is never stored and no exception is
        // thrown.
        return new Metric(name.toString(), labels, false);
    }

}
