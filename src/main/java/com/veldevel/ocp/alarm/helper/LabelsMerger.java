/*
 * Combines the label maps of several alarms into one notification label map. It first gathers each
 * key's distinct values in first-seen order, then picks a merge strategy for the key from the
 * configured key lists and reduces the values to one string. A key whose merge yields null is left
 * out. The group-by key and an alarm count are added last; the count is the input list size, so
 * null entries are counted even though their labels are skipped.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.LabelsMergeConfiguration;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class LabelsMerger {

    private final LabelsMergeConfiguration mergeConfiguration;

    public LabelsMerger(LabelsMergeConfiguration mergeConfiguration) {
        this.mergeConfiguration = mergeConfiguration;
    }

    public OcpLabels mergeLabels(String groupByKey, List<OcpLabels> multiLabels) {
        Validate.notEmpty(multiLabels, "multi alarms labels is empty");
        OcpLabels ntfLabels = new OcpLabels();

        // LinkedHashSet drops duplicates and keeps first-seen order, so FIRST gives the value from
        // the earliest alarm in the list that has the key, and JOIN of "a", "b", "a" gives "a, b".
        Map<String, Set<String>> labelKey2labelValues = new HashMap<>();
        for (OcpLabels alarmLabels : multiLabels) {
            if (alarmLabels == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : alarmLabels.entrySet()) {
                Set<String> labelValues = labelKey2labelValues.computeIfAbsent(entry.getKey(),
                        t -> new LinkedHashSet<>());
                labelValues.add(entry.getValue());
            }
        }

        for (Map.Entry<String, Set<String>> entry : labelKey2labelValues.entrySet()) {
            String labelKey = entry.getKey();
            Set<String> labelValues = entry.getValue();
            String mergedValue = merge(getMergeStrategy(labelKey), labelValues);
            // NONE returns null, and so does a value that MAX, MIN, EARLIEST or LATEST cannot
            // parse; in both cases the key is absent from the result.
            if (mergedValue != null) {
                ntfLabels.put(labelKey, mergedValue);
            }
        }

        // These two keys are written after the merged labels, so they replace any alarm label that
        // has the same name.
        ntfLabels.put("alarm_group_by", groupByKey);
        ntfLabels.put("alarm_count", String.valueOf(multiLabels.size()));
        return ntfLabels;
    }

    private String merge(MergeStrategy strategy, Set<String> values) {
        // Each set reaching here was created together with at least one add, so this check only
        // guards other callers.
        Validate.notEmpty(values, "values cannot be empty");
        switch (strategy) {
            case MAX:
                return max(values);
            case MIN:
                return min(values);
            case EARLIEST:
                return earliest(values);
            case LATEST:
                return latest(values);
            case FIRST:
                return values.iterator().next();
            case JOIN:
                return String.join(", ", values);
            case NONE:
                return null;
            default:
                return null;
        }
    }

    /**
     * Parses every value as an ISO offset date-time and compares the instants in epoch
     * milliseconds, so values with different offsets still order correctly; one unparsable value
     * makes the whole result null.
     */
    private String latest(Set<String> values) {
        try {
            return values.stream()
                    .max(Comparator.comparingLong(value -> OffsetDateTime.parse(value).toInstant().toEpochMilli()))
                    .orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    private String earliest(Set<String> values) {
        try {
            return values.stream()
                    .min(Comparator.comparingLong(value -> OffsetDateTime.parse(value).toInstant().toEpochMilli()))
                    .orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Compares values as doubles, not as text: "10" and "9.5" give "9.5", where string order would
     * give "10". The original string is returned, so its formatting is kept; any non-numeric value
     * gives null.
     */
    private String min(Set<String> values) {
        try {
            return values.stream().min(Comparator.comparingDouble(Double::valueOf)).orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    private String max(Set<String> values) {
        try {
            return values.stream().max(Comparator.comparingDouble(Double::valueOf)).orElse(null);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The lists are checked in a fixed order, so a key listed under both max and min gets MAX.
     * Keys found in no list fall through to JOIN, which has no list of its own.
     */
    private MergeStrategy getMergeStrategy(String labelKey) {
        if (mergeConfiguration.getMax().contains(labelKey)) {
            return MergeStrategy.MAX;

        } else if (mergeConfiguration.getMin().contains(labelKey)) {
            return MergeStrategy.MIN;

        } else if (mergeConfiguration.getEarliest().contains(labelKey)) {
            return MergeStrategy.EARLIEST;

        } else if (mergeConfiguration.getLatest().contains(labelKey)) {
            return MergeStrategy.LATEST;

        } else if (mergeConfiguration.getFirst().contains(labelKey)) {
            return MergeStrategy.FIRST;

        } else if (mergeConfiguration.getNone().contains(labelKey)) {
            return MergeStrategy.NONE;

        }

        return MergeStrategy.JOIN;
    }

    private enum MergeStrategy {
        MAX,
        MIN,
        FIRST,
        EARLIEST,
        LATEST,
        NONE,
        JOIN,
    }

}
