/*
 * Carries the optional PropertyResolver for MapWrapper.compare, and the no-argument constructor
 * leaves it null.
 */
package com.apptimize;

// How MapWrapper.compare matches: the resolver that reads a view's properties for keys the other
// map lacks (none when maps are compared as they are).
class Options {
    final PropertyResolver resolver;

    Options() {
        this(null);
    }

    Options(PropertyResolver resolver) {
        this.resolver = resolver;
    }
}
