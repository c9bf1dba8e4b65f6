/*
 * Holds label localization settings: enum labels whose values are replaced with localized text,
 * and time labels that need a time zone conversion. setEnums stores the list and also fills a
 * label-to-prefix index, which both lookup methods read.
 */
package com.veldevel.ocp.alarm.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * 用国际化文件替代指定标签的值.
 * 对于时间类型做时区修改.
 */
public class LabelsL10nConfiguration {

    /**
     * 需要替换为国际化文件中的对象.标签为对应字典的i18n前缀.
     * [{'label':'ob_agent_state','i18nKeyPrefix':'alarm.enum.obAgentState.'}]
     */
    private List<L10nEnumConfig> enums = new LinkedList<>();
    /**
     * 需要修改时区的labels.
     * 例如:start_time.
     */
    private Set<String> times = new HashSet<>();

    @Data
    private static class L10nEnumConfig {
        String label;
        String i18nKeyPrefix;
    }

    /**
     * Derived from enums and filled only by setEnums. Marked transient so Java serialization skips
     * it.
     */
    private transient Map<String, String> label2I18nKeyPrefix = new HashMap<>();

    /**
     * Returns null for a label that is not configured as an enum.
     */
    public String getI18nKeyPrefixByLabel(String label) {
        return label2I18nKeyPrefix.get(label);
    }

    public Set<String> getEnumsLabelSet() {
        // Returns the index's live key view, not a copy.
        return label2I18nKeyPrefix.keySet();
    }

    public List<L10nEnumConfig> getEnums() {
        return enums;
    }

    public void setEnums(List<L10nEnumConfig> enums) {
        this.enums = enums;
        // Entries add up across calls, and a repeated label keeps the last prefix. For example,
        // two configs for ob_agent_state leave only the second prefix.
        for (L10nEnumConfig config : enums) {
            label2I18nKeyPrefix.put(config.getLabel(), config.getI18nKeyPrefix());
        }
    }

    public Set<String> getTimes() {
        return times;
    }

    public void setTimes(Set<String> times) {
        this.times = times;
    }
}
