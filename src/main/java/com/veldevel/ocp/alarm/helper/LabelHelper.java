package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.OcpLabels;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads typed values from alarm labels.
 */
public final class LabelHelper {

    private static final String ALARM_TEMPLATE_ID = "alarm_template_id";

    private LabelHelper() {}

    /**
     * The alarm template id of the labels; 0 (the default template) when the label is missing or
     * not a number.
     */
    public static Long getAlarmTemplateId(OcpLabels labels) {
        if (labels == null) {
            return 0L;
        }
        String value = labels.get(ALARM_TEMPLATE_ID);
        if (StringUtils.isBlank(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
