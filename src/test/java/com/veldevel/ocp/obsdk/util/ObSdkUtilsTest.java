package com.veldevel.ocp.obsdk.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Version comparison that decides which clusters the collectors query.
 */
class ObSdkUtilsTest {

    @Test
    void versionBefore() {
        assertTrue(ObSdkUtils.versionBefore("4.2.5.1", "4.3.5.0"));
        assertFalse(ObSdkUtils.versionBefore("4.3.5.0", "4.3.5.0"));
        assertFalse(ObSdkUtils.versionBefore("4.4.0.0", "4.3.5.0"));
        // parts compare as numbers, not as text
        assertFalse(ObSdkUtils.versionBefore("4.10.0.0", "4.9.0.0"));
        // a missing part counts as 0
        assertFalse(ObSdkUtils.versionBefore("4.3.5", "4.3.5.0"));
        assertTrue(ObSdkUtils.versionBefore("4.3", "4.3.5.0"));
        // text after the digits of a part is ignored
        assertTrue(ObSdkUtils.versionBefore("4.2.1-beta", "4.2.1.1"));
        assertFalse(ObSdkUtils.versionBefore(" 4.3.5.1-bp1 ", "4.3.5.0"));
    }
}
