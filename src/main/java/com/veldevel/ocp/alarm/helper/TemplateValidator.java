/*
 * Rejects alarm templates that reference certain variables: summary and description templates may
 * not use ${alarm_summary} or ${alarm_description}, and message templates may not use ${message}
 * or ${message_json}. A violation throws BadRequestException carrying the template name and the
 * offending variable. Null or empty values and other template names pass without checks.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.configuration.TemplateName;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class TemplateValidator {
    private static String VARIABLE_PREFIX = "${";
    private static String VARIABLE_SUFFIX = "}";

    public static void validate(TemplateName templateName, String templateValue) {
        Validate.notNull(templateName, "templateName cannot be null");
        // A null or empty template value is accepted before any variable check runs.
        if (StringUtils.isEmpty(templateValue)) {
            return;
        }
        switch (templateName) {
            case ALARM_SUMMARY_TEMPLATE:
            case ALARM_DESCRIPTION_TEMPLATE:
                validateNotContains(templateName, templateValue, "alarm_summary", "alarm_description");
                break;
            case MESSAGE_TEMPLATE:
            case AGGREGATION_MESSAGE_TEMPLATE:
                validateNotContains(templateName, templateValue, "message", "message_json");
                break;
            default:
                break;
        }
    }

    /**
     * Uses a plain substring match on the exact "${name}" form, so a spaced variant such as "${
     * message }" is not matched. The first conflicting variable found in argument order is the one
     * reported.
     */
    private static void validateNotContains(TemplateName templateName, String templateValue, String... conflicts) {
        Arrays.stream(conflicts)
                .map(conflict -> VARIABLE_PREFIX + conflict + VARIABLE_SUFFIX)
                .forEach(conflict -> {
                    if (templateValue.contains(conflict)) {
                        throw new BadRequestException(ErrorCodes.ALARM_TEMPLATE_INVALID_VARIABLE_REFER,
                                templateName.toString(), conflict);
                    }
                });
    }
}
