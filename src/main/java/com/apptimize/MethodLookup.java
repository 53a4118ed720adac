/*
 * Walks from the given class up through its superclasses calling getDeclaredMethod, so private and
 * protected methods are found too, while interfaces are never searched.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Finds a method by name and parameter types in a class or its superclasses, made accessible.
class MethodLookup {
    static Method find(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameters);
                // setAccessible lets callers invoke non-public methods; the closest declaration
                // wins, so a subclass override hides the superclass method.
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
