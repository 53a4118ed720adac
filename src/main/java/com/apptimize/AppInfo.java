/*
 * Holds one app identifier and converts it to and from a single-key JSON object.
 */
package com.apptimize;

import org.json.JSONObject;

// The app a ConfigRecord belongs to, by its identifier (package name); written and read back as JSON.
class AppInfo {
    private static final String IDENTIFIER = "identifier";
    final String identifier;

    AppInfo(String identifier) {
        this.identifier = identifier;
    }

    static AppInfo fromJson(JSONObject json) {
        // The identifier key must be present, or getString fails.
        return new AppInfo(json.getString(IDENTIFIER));
    }

    JSONObject getValue() {
        return new JSONObject().put(IDENTIFIER, identifier);
    }
}
