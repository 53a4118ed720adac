/*
 * Built once per variable; the object itself is the payload.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One declared variable as EventReporter sends it to the editor: its name and its value now.
class VarPayload extends JSONObject {
    VarPayload(EventReporter reporter, ApptimizeVar var, String name, Object value) throws JSONException {
        put("name", name);
        // org.json's put with a null value removes the key, so JSONObject.NULL keeps "value"
        // present, e.g. {"name":"x","value":null}.
        put("value", value == null ? JSONObject.NULL : value);
    }
}
