/*
 * get and set act on a view of getViewType(), and getMethod throws NoSuchMethodException when the
 * setter cannot be found.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Reads and writes one property value of type T on views of type V.
public interface ViewPropertyAccessor<T, V> {
    Class<V> getViewType();

    T get(V view);

    void set(V view, T value);

    // the setter that changes the property, hooked to learn of changes the app makes
    Method getMethod() throws NoSuchMethodException;
}
