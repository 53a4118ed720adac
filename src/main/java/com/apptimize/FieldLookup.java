/*
 * Walks from the given class up the superclass chain and returns the first declared field with
 * that name, after calling setAccessible(true) on it.
 */
package com.apptimize;

import java.lang.reflect.Field;

// Finds a field by name in a class or its superclasses, made accessible.
class FieldLookup {
    static Field find(Class<?> clazz, String name) throws NoSuchFieldException {
        // The nearest class is checked first, so a field in a subclass hides a field of the same
        // name higher up. The loop ends when getSuperclass returns null past Object.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field; the message names the
        // starting class followed by the field name.
        throw new NoSuchFieldException(clazz.getName() + "." + name);
    }
}
