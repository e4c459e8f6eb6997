package com.sonyericsson.android.socialphonebook;

import android.os.Build;

import java.util.ArrayList;

/**
 * This class stores compatibility information for older platforms.
 */
public final class Compatibility {
    private static final ArrayList<Integer> VERSION = new ArrayList<Integer>();

    static {
        buildVersion(Build.DISPLAY);
    }

    /**
     * Builds a list of version identifiers.
     * @param vsn The version to parse.
     */
    public static void buildVersion(final String vsn) {
        // Dots, hyphens and spaces split parts; for example "4.1.B.0.431" gives 4, 1, 0, 431,
        // because "B" has no digits and adds nothing.
        String[] version = vsn.split("[.\\- ]");
        // Clearing first lets a later call replace, rather than extend, the parsed build version.
        VERSION.clear();

        for (int i = 0; i < version.length; i++) {
            try {
                VERSION.add(Integer.valueOf(version[i]));
            } catch (NumberFormatException e) {
                // Fall back to the trailing digits of the part, if any
                int off = version[i].length() - 1;
                // len keeps the last index; if off never moved, the part has no trailing digits
                // and is skipped, as is an empty part.
                int len = off;
                while (off >=0) {
                    char c = version[i].charAt(off);
                    if (c >= '0' && c <= '9') {
                        off--;
                    } else {
                        if (off != len) {
                            VERSION.add(Integer
                                    .valueOf(version[i].substring(off + 1)));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compare the current build version against a specified one.
     * @param version The version to compare with.
     * @return negative, if current version is smaller,
     *         positive, if current is larger,
     *         zero, if version is equal.
     */
    public static int compare(final int[] version) {
        int length = VERSION.size() < version.length ? VERSION.size()
                : version.length;
        int ret = 0;
        int off = 0;

        while (ret == 0 && off < length) {
            ret = VERSION.get(off) - version[off];
            off++;
        }

        // Parts past the shorter list count only when nonzero, so 4.1.0 equals 4.1; the result is
        // a difference, not just -1 or 1.
        if (ret == 0) {
            if (off < VERSION.size()) {
                while (ret == 0 && off < VERSION.size()) {
                    ret = VERSION.get(off);
                    off++;
                }
            } else if (off < version.length) {
                while (ret == 0 && off < version.length) {
                    ret = -version[off];
                    off++;
                }
            }
        }

        return ret;
    }

    /**
     * Compare the current SDK version against a specified one.
     * @param sdkversion The version to compare with.
     * @return negative, if current version is smaller,
     *         positive, if current is larger,
     *         zero, if version is equal.
     */
    public static int compare(final int sdkversion) {
        return Build.VERSION.SDK_INT - sdkversion;
    }

    /**
     * Check if the vanilla picker filter is supported by the platform.
     * @return true, if the SDK and build versions are new enough,
     *         false otherwise.
     */
    public static boolean hasVanillaPickerFilter() {
        // Requires SDK level 9 or later and a build version of at least 4.1.
        return compare(9) >= 0
                && compare(new int[] {4, 1}) >= 0;
    }
}
