package com.veldevel.ocp.core.constant;

import java.util.List;

/**
 * Platform-wide constants.
 */
public final class OcpConstant {

    /**
     * The languages the platform shows, as language tags.
     */
    public static final List<String> SUPPORTED_LANG_LIST = List.of("zh_CN", "en_US", "zh_TW", "ja_JP");

    private OcpConstant() {}
}
