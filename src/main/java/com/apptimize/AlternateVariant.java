/*
 * A Variant subclass that differs only in the kind string it reports.
 */
package com.apptimize;

// A variant that picks one of the app's alternative code blocks (named) rather than setting a value.
class AlternateVariant extends Variant {
    /**
     * The tag kind() returns; it is package-visible so other code can compare against it.
     */
    static final String KIND_ALTERNATE = "alternate";

    AlternateVariant(String name, Object value) {
        super(name, value);
    }

    @Override
    String kind() {
        return KIND_ALTERNATE;
    }
}
