/*
 * The default commit and close only map to setSuccessful and end, so commit alone does not end the
 * session and close is still needed.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A read session on the tracking database: the stored events, their count and the stored settings.
interface StoreHandle extends StoreReader {
    List<JSONObject> readEvents();

    int count();

    void setSuccessful();

    void end();

    default void commit() {
        setSuccessful();
    }

    default void close() {
        end();
    }
}
