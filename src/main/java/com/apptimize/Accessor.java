/*
 * Abstract base for the readers of a condition's operand; subclasses supply resolve, writeTo and
 * validate, and isVersion is built on resolve.
 */
package com.apptimize;

import java.util.regex.Pattern;

import org.json.JSONObject;

// Reads the value that a Condition tests from an EvaluationContext, and writes its key into the condition's JSON.
abstract class Accessor {
    /**
     * Needs at least one dot group: "4.10" and "4.10.2" match, while "4", "4." and "v4.1" do not,
     * because matches() must cover the whole string.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    // The argument carries nothing (subclasses pass null).
    Accessor(Object unused) {
    }

    public abstract Object resolve(EvaluationContext ctx);

    public abstract void writeTo(JSONObject json);

    // Logs that the key has no value.
    public abstract void validate();

    // Whether the value read from ctx is a dotted version number ("4.10.2"), compared part by part.
    boolean isVersion(EvaluationContext ctx) {
        Object value = resolve(ctx);
        // A non-String value, null included, is never a version.
        return value instanceof String && VERSION.matcher((String) value).matches();
    }
}
