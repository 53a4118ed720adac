/*
 * A scope pairs a type name with a Class. toJson builds a PropertyDescriptor from the name, type
 * name and value, and toString gives the type name, e.g. "String" for STRING.
 */
package com.apptimize;

import org.json.JSONObject;

// The values a property takes: their Java type, and the type name written with them to JSON.
public class ValueScope<S> {
    public static final NumberScope INTEGER = new NumberScope(Integer.class);
    public static final ValueScope<String> STRING = new ValueScope<String>("String", String.class);

    private final String typeName;
    private final Class<S> type;

    public ValueScope(String typeName, Class<S> type) {
        this.typeName = typeName;
        this.type = type;
    }

    public Class<S> getType() {
        return type;
    }

    // the property with this value, in the form a change item carries it
    public JSONObject toJson(String name, S value) {
        return new PropertyDescriptor(name, typeName, value).toJson();
    }

    @Override
    public String toString() {
        return typeName;
    }
}
