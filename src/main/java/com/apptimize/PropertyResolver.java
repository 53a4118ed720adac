/*
 * A lookup of a named property's value; Options carries one for MapWrapper.compare.
 */
package com.apptimize;

// Resolves a property by name to its value.
public interface PropertyResolver {
    Object getProperty(String property);
}
