/*
 * Base of the descriptor types and holder of the JSON keys they share. fromJson picks the subclass
 * from the keys present.
 */
package com.apptimize;

import org.json.JSONObject;

// One part of a change item: a property value to set (PropertyDescriptor) or the targeting rule the item
// comes from (RuleDescriptor); written to and read from JSON with the item.
public abstract class Descriptor {
    static final String NAME = "name";
    static final String LABEL = "label";
    static final String TYPE = "type";
    static final String VALUE = "value";

    abstract JSONObject toJson();

    static Descriptor fromJson(JSONObject json) {
        // A label key marks a rule descriptor. Any other object is read as a property, whose type
        // is null when absent and whose value is whatever opt returns, null when missing.
        if (json.has(LABEL)) {
            return new RuleDescriptor(json.getString(LABEL), json.getString(NAME));
        }
        return new PropertyDescriptor(json.getString(NAME), json.optString(TYPE, null), json.opt(VALUE));
    }
}
