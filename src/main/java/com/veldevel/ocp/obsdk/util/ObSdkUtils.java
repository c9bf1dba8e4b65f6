package com.veldevel.ocp.obsdk.util;

/**
 * Helpers for talking to managed database clusters.
 */
public final class ObSdkUtils {

    private ObSdkUtils() {
    }

    /**
     * Whether {@code version} is older than {@code target}, comparing the dot-separated numeric parts in order; a
     * missing part counts as 0 and anything after the digits of a part (e.g. "-beta") is ignored.
     */
    public static boolean versionBefore(String version, String target) {
        String[] left = version.trim().split("\\.");
        String[] right = target.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int cmp = Long.compare(part(left, i), part(right, i));
            if (cmp != 0) {
                return cmp < 0;
            }
        }
        return false;
    }

    private static long part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
