/*
 * Both methods wrap a PageParams in a MapWrapper; describe is describeIndexed with a null
 * position.
 */
package com.apptimize;

// Builds the path component (class, parent class, position) that names an activity, window or
// object class in a view path.
class PathComponents {
    static MapWrapper describe(String tag, Class<?> cls, Class<?> parent) {
        return describeIndexed(tag, cls, parent, null);
    }

    static MapWrapper describeIndexed(String tag, Class<?> cls, Class<?> parent, Integer position) {
        return new MapWrapper(new PageParams(tag, cls, parent, position));
    }
}
