/*
 * getSourceType and getTargetType give the two classes at run time, and the target may be any
 * subclass of T.
 */
package com.apptimize;

// Converts a property's values between the form they take in JSON (S) and the form a view takes (T).
public interface ValueConverter<S, T> {
    S fromViewValue(T value);

    T toViewValue(S value);

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
