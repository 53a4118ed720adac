package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Maps {
    static <T> Map<String, T> castValues(Map<?, ?> map, Class<T> type) {
        Map<String, T> result = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return result;
    }

    static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    static String readFile(File file) throws IOException {
        return FileUtil.readText(file);
    }

    static String describe(Throwable t) {
        return FileUtil.describe(t);
    }
}
