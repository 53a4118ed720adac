/*
 * Leaves report no children, so a tree walk stops at them, and parse picks the subclass from the
 * JSON kind field.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A variable of the experiment tree (a leaf): a named value (Variant and its kinds) or a visual flag
// (EventFlag), read back by its kind.
abstract class TreeVariable implements Evaluable {
    // Loop-cut flag read by other parts; 0 lets their loops run in full.
    static int flag;
    static final String KIND = "kind";

    @Override
    public boolean accept(EventFilter filter) {
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        return Collections.emptyList();
    }

    // Adds the styles this variable carries: none, but for a visual flag.
    void collectStyles(List styles) {
    }

    static TreeVariable parse(JSONObject json, ConfigProvider configProvider) {
        // kind is required, since getString throws when it is missing; an event flag's item is
        // wrapped in a one-element array so EventItem.fromJson's list parser can read it, and its
        // first element is taken.
        final String kind = json.getString(KIND);
        if (EventFlag.KIND_EVENT.equals(kind)) {
            return new EventFlag(EventItem.fromJson(new JSONArray().put(json.getJSONObject(EventFlag.ITEM))).get(0));
        }
        final String name = json.getString(Variant.NAME);
        // opt returns null when the value is absent, so a variable may carry no value.
        final Object value = json.opt(Variant.VALUE);
        if (AlternateVariant.KIND_ALTERNATE.equals(kind)) {
            return new AlternateVariant(name, value);
        }
        if (GroupVariable.KIND_GROUP.equals(kind)) {
            return new GroupVariable(name, value);
        }
        // Any other kind, known here or not, becomes a plain Variant.
        return new Variant(name, value);
    }

    // A variable name as log lines quote it.
    static String describe(String name) {
        // For example, abc gives 'abc', and a null name gives 'null'.
        return "'" + name + "'";
    }
}
