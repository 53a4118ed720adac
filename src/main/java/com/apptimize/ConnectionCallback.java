/*
 * Passes each fetch outcome unchanged to the ResultCallback, and records the connection in the
 * shared reference first whenever the outcome has one.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

// NetworkClient.fetch's callback: keeps the request's connection for fetch to return and forwards the outcome.
class ConnectionCallback implements ResponseCallback<Set<String>> {
    private final AtomicReference<HttpURLConnection> result;
    private final ResultCallback callback;

    ConnectionCallback(NetworkClient client, AtomicReference<HttpURLConnection> result, ResultCallback callback) {
        this.result = result;
        this.callback = callback;
    }

    @Override
    public void onSkipped() {
        callback.onSkipped();
    }

    @Override
    public void onNotModified() {
        callback.onNotModified();
    }

    @Override
    public void onSuccess(Set<String> urls, HttpURLConnection connection) {
        // Set before forwarding, so the connection is already in place when the callback runs;
        // skipped and not-modified outcomes leave the reference as it was.
        result.set(connection);
        callback.onSuccess(urls, connection);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        result.set(connection);
        callback.onFailure(connection);
    }
}
