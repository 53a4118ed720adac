/*
 * Small static helpers: retyping a map's values, counting non-null arguments, reading a file
 * without throwing, describing a throwable, and looking up the stored device id.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Maps {
    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are stringified with String.valueOf, so a null key becomes "null". type.cast
            // lets null through but throws ClassCastException at the first value of another type.
            result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values) {
        // For example, countNonNull("a", null, 3) gives 2.
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    // The file's text, or null when it can't be read.
    static String readFile(File file) {
        try {
            return FileUtil.readText(file);
        } catch (IOException e) {
            return null;
        }
    }

    static String describe(Throwable t) {
        return FileUtil.describe(t);
    }

    // The device id kept in the preferences (made and stored on first use); null before the start has
    // set up PreferenceStore.
    static String getId() {
        PreferenceStore store = PreferenceStore.getInstance();
        return store == null ? null : DeviceInfoUtils.readStoredId(store.getContext(), null);
    }
}
