/*
 * All checks read Build values at call time and cache nothing. Full and partial support are
 * independent, so a device listing both 64-bit and 32-bit ABIs counts as both.
 */
package com.apptimize;

import android.os.Build;

import java.util.Arrays;

// Which layers of the hook runtime this device takes, from its Build values: the extended (64-bit) layers
// where it has a 64-bit ABI, the legacy (32-bit) layers where it has a 32-bit ABI, on API 21 to 29.
class SdkSupport {
    private static boolean supportedSdk() {
        // Both bounds are inclusive, API 21 through 29, so a device on API 30 is neither fully nor
        // partially supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    static boolean hasExtendedLayer() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    static boolean hasLegacyLayer() {
        return Build.SUPPORTED_32_BIT_ABIS.length > 0;
    }

    static boolean isFullySupported() {
        return supportedSdk() && hasExtendedLayer();
    }

    static boolean isPartiallySupported() {
        return supportedSdk() && hasLegacyLayer();
    }

    static String describe() {
        return "SDK " + Build.VERSION.SDK_INT + ", ABIs " + Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
