/*
 * Static helpers that return fixed values; isEnabled returns false without reading decodedEnabled.
 */
package com.milevo.appguard;

import android.support.v4.soft.D_2;

public class SecurityChecks {

    public static String getTestValue() {
        return "test";
    }

    /**
     * Computed once, when this class is first initialised.
     */
    static final String decodedEnabled = D_2.li1("41");

    public static boolean isEnabled() {
        return false;
    }
}
