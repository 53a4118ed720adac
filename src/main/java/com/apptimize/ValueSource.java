/*
 * Base type for values that serialize to JSON. fromJson reads a type field and picks a subclass:
 * one type name gives a JsonStringValueSource read from a second field, another gives an
 * EmptyValueSource, and any other keeps the whole object in a JsonObjectValueSource.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValueSource {
    /**
     * Slot 3 names the type field and slot 1 the string field; slots 2 and 0 are the type names
     * that select the string and empty sources.
     */
    static final String[] typeNames = {decode(""), decode(""), decode(""), decode("")};

    // Reverses the XOR mask applied to stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 101;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 106;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public abstract JSONObject toJson();

    public static ValueSource fromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when the type field is missing, so every stored value
        // needs one.
        String typeName = json.getString(typeNames[3]);
        if (typeNames[2].equals(typeName)) {
            return new JsonStringValueSource(json.getString(typeNames[1]));
        }
        return typeNames[0].equals(typeName) ? new EmptyValueSource() : new JsonObjectValueSource(json);
    }
}
