/*
 * Holds one path step of a tracked object as a string-keyed map.
 */
package com.apptimize;

import java.util.HashMap;

// The path component of a tracked object, as a map: its class, the tag it is tracked under and, for an
// item of a list, its index; WrapperCache wraps it in a MapWrapper.
class ObjectPathComponent extends HashMap<String, Object> {
    ObjectPathComponent(Class<?> clazz, Integer index, String tag) {
        // The class is stored by its fully qualified name rather than as a Class object.
        put("class", clazz.getName());
        put("tag", tag);
        // A null index leaves the key out rather than mapping it to null, so an object outside a
        // list has just two entries.
        if (index != null) {
            put("index", index);
        }
    }
}
