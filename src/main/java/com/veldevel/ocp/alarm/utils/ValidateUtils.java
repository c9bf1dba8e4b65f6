/*
 * Rejects blank alarm group and channel names with a BadRequestException carrying
 * COMMON_ILLEGAL_ARGUMENT and a message that says which name was empty.
 */
package com.veldevel.ocp.alarm.utils;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of the names users give to alarm groups and channels.
 */
public final class ValidateUtils {

    private ValidateUtils() {}

    public static void validateGroupName(String name) {
        validateName("alarm group name", name);
    }

    public static void validateChannelName(String name) {
        validateName("alarm channel name", name);
    }

    /**
     * Null, empty and whitespace-only names all fail; any other name passes, with no length or
     * character check.
     */
    private static void validateName(String what, String name) {
        if (StringUtils.isBlank(name)) {
            throw new BadRequestException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, what + " cannot be empty");
        }
    }
}
