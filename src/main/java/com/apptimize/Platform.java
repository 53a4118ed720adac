/*
 * Builds a fresh, mutable map on each call from the android.os.Build constants, with "platform"
 * fixed to "Android".
 */
package com.apptimize;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

// The platform's facts as conditions read them (EvaluationContext's header values).
class Platform {
    static Map<String, Object> getInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("platform", "Android");
        info.put("osVersion", Build.VERSION.RELEASE);
        // sdkInt is stored as a boxed Integer, while the release, manufacturer and model are
        // strings.
        info.put("sdkInt", Build.VERSION.SDK_INT);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        return info;
    }
}
