package com.veldevel.ocp.alarm.utils;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of the names users give to alarm groups and channels.
 */
public final class ValidateUtils {

    private static final int MAX_NAME_LENGTH = 64;

    /**
     * Control characters and characters that break markup, paths or CSV lists are not allowed.
     */
    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[\\p{Cntrl}<>\"'\\\\/,;]");

    private ValidateUtils() {}

    public static void validateGroupName(String name) {
        validateName("alarm group name", name);
    }

    public static void validateChannelName(String name) {
        validateName("alarm channel name", name);
    }

    private static void validateName(String what, String name) {
        if (StringUtils.isBlank(name)) {
            throw new BadRequestException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, what + " cannot be empty");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new BadRequestException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    what + " is longer than " + MAX_NAME_LENGTH + " characters");
        }
        if (!name.equals(name.trim())) {
            throw new BadRequestException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    what + " cannot start or end with blanks");
        }
        if (ILLEGAL_NAME_CHARS.matcher(name).find()) {
            throw new BadRequestException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    what + " cannot contain control characters or any of < > \" ' \\ / , ;");
        }
    }
}
