/*
 * One-method interface; parse may throw JSONException when the text is malformed.
 */
package com.apptimize;

import org.json.JSONException;

// Reads a saved setting back from its text.
interface Deserializer<T> {
    T parse(String text) throws JSONException;
}
