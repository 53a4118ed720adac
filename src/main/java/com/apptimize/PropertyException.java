/*
 * Unchecked, so property accessors can throw it from get and set; describeProperties catches it
 * and skips only that property.
 */
package com.apptimize;

// A view property that can't be read or written.
public class PropertyException extends RuntimeException {
    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
