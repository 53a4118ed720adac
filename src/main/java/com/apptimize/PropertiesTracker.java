package com.apptimize;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

// Keeps, per object, the String properties that a hooked (String, String) setter gave it: its
// PropertiesInterceptor records each call.
class PropertiesTracker {
    private final Map<Object, Map<String, String>> properties =
            Collections.synchronizedMap(new WeakHashMap<Object, Map<String, String>>());

    PropertiesTracker(Method setter) {
        HookManager.addListenerChecked(setter, new PropertiesInterceptor(this, properties));
    }

    Map<String, String> get(Object target) {
        return properties.get(target);
    }
}
