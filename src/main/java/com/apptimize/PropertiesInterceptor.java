/*
 * Records intercepted calls as properties: each call stores its first two arguments, cast to
 * String, as a key and value in a per-object map kept in the shared properties map. That
 * per-object map is created on the object's first call.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class PropertiesInterceptor extends MethodInterceptor {
    final PropertiesTracker owner;
    final Map properties;

    PropertiesInterceptor(PropertiesTracker owner, Map properties) {
        this.owner = owner;
        this.properties = properties;
    }

    @Override
    public void intercept(Method method, Object object, Object[] arguments) {
        if (!properties.containsKey(object)) {
            properties.put(object, new HashMap<String, String>());
        }
        ((Map<String, String>) properties.get(object)).put((String) arguments[0], (String) arguments[1]);
    }
}
