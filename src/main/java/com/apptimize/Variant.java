/*
 * Subclasses change only kind(), which toJson writes and equals compares. So a plain variable and
 * another kind with the same name and value are unequal.
 */
package com.apptimize;

import org.json.JSONObject;

// A named value that an enrollment or a variable group sets for the app; equal by kind, name and value.
class Variant extends TreeVariable {
    static final String KIND_VARIABLE = "variable";
    static final String NAME = "name";
    static final String VALUE = "value";
    private final String name;
    private final Object value;

    Variant(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    String kind() {
        return KIND_VARIABLE;
    }

    @Override
    public JSONObject toJson() {
        // putOpt skips a null value, so a variable without a value is written without the key, and
        // parse reads that back as null.
        return new JSONObject().put(KIND, kind()).put(NAME, name).putOpt(VALUE, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Variant && ((Variant) other).kind().equals(kind())
                && name.equals(((Variant) other).name) && JsonMaps.valuesEqual(value, ((Variant) other).value);
    }

    @Override
    public int hashCode() {
        // Uses the name only: equal variants always share a name, so this agrees with equals; e.g.
        // two values under "color" hash alike.
        return name.hashCode();
    }
}
