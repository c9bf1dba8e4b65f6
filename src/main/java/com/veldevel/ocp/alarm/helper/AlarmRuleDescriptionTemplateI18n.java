package com.veldevel.ocp.alarm.helper;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares the description templates of an alarm rule with the default ones of its message key.
 */
public final class AlarmRuleDescriptionTemplateI18n {

    private AlarmRuleDescriptionTemplateI18n() {}

    /**
     * Whether both maps hold the same non-empty templates, ignoring leading and trailing blanks and
     * the kind of line breaks.
     */
    public static boolean descriptionTemplateI18nEqualsDefault(Map<String, String> current,
            Map<String, String> defaults) {
        return Objects.equals(normalize(current), normalize(defaults));
    }

    private static Map<String, String> normalize(Map<String, String> templates) {
        Map<String, String> normalized = new TreeMap<>();
        if (templates == null) {
            return normalized;
        }
        for (Map.Entry<String, String> entry : templates.entrySet()) {
            if (StringUtils.isBlank(entry.getValue())) {
                continue;
            }
            normalized.put(entry.getKey(), entry.getValue().replace("\r\n", "\n").replace('\r', '\n').trim());
        }
        return normalized;
    }
}
