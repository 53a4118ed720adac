/*
 * An immutable triple of name, type name and value; toJson writes them under the Descriptor keys
 * NAME, TYPE and VALUE.
 */
package com.apptimize;

import org.json.JSONObject;

// A property value that a change sets on the views it matches: the property's name, the type name of
// the value (which picks its converter) and the value in its JSON form.
public class PropertyDescriptor extends Descriptor {
    private final String name;
    private final String typeName;
    private final Object value;

    public PropertyDescriptor(String name, String typeName, Object value) {
        this.name = name;
        this.typeName = typeName;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    JSONObject toJson() {
        // With org.json, putting a null value removes the key, so a null value leaves VALUE out of
        // the JSON instead of writing null.
        return new JSONObject().put(NAME, name).put(TYPE, typeName).put(VALUE, value);
    }
}
