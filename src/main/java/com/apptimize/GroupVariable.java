/*
 * Variant whose kind() returns "group"; the name and value are handled by Variant.
 */
package com.apptimize;

// A variable of a VariableGroup (set for every user the group applies to).
class GroupVariable extends Variant {
    static final String KIND_GROUP = "group";

    GroupVariable(String name, Object value) {
        super(name, value);
    }

    @Override
    String kind() {
        return KIND_GROUP;
    }
}
