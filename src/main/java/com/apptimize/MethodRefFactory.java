/*
 * forMethod derives getter and setter names from a property name, and forMethods takes the names
 * directly. Both return a MethodRef that keeps only names and types and looks the methods up by
 * reflection on every get and set. Any reflection failure is wrapped in a PropertyException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Builds view adapters that read and write a property through the view's public getter and setter,
// found by name when the property is first read or written.
class MethodRefFactory {

    // getter get<Name>(), setter set<Name>(valueType)
    static <T, V> ViewPropertyAccessor<T, V> forMethod(Class<V> viewType, Class<?> valueType, String name) {
        // Only the first character is capitalized: "alpha" gives getAlpha and setAlpha, and an
        // empty name gives plain get and set.
        String suffix = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return forMethods(viewType, valueType, "get" + suffix, "set" + suffix);
    }

    static <T, V> ViewPropertyAccessor<T, V> forMethods(Class<V> viewType, Class<?> valueType, String getter, String setter) {
        return new MethodRef<T, V>(viewType, valueType, getter, setter);
    }

    private static final class MethodRef<T, V> implements ViewPropertyAccessor<T, V> {
        private final Class<V> viewType;
        private final Class<?> valueType;
        private final String getter;
        private final String setter;

        MethodRef(Class<V> viewType, Class<?> valueType, String getter, String setter) {
            this.viewType = viewType;
            this.valueType = valueType;
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public Class<V> getViewType() {
            return viewType;
        }

        @Override
        public Method getMethod() throws NoSuchMethodException {
            // getMethod finds public methods only, inherited ones included, and the parameter type
            // must match valueType exactly, so a setter taking int is not found for Integer.class.
            return viewType.getMethod(setter, valueType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get(V view) {
            try {
                // invoke boxes a primitive return value, and the cast to T is unchecked, so a
                // value of the wrong type fails later at the caller.
                return (T) viewType.getMethod(getter).invoke(view);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new PropertyException(viewType.getName() + "." + getter + "()", e);
            }
        }

        @Override
        public void set(V view, T value) {
            try {
                getMethod().invoke(view, value);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new PropertyException(viewType.getName() + "." + setter + "(" + value + ")", e);
            }
        }
    }
}
