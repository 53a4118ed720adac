/*
 * Implementers get one method for each outcome, and onSuccess and onFailure also receive the
 * connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;

// How a request of NetworkClient ended: skipped (offline), not modified (304), answered (200, the parsed
// body) or failed (the connection is null when none was opened).
interface ResponseCallback<T> {
    void onSkipped();

    void onNotModified();

    void onSuccess(T response, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);
}
