/*
 * Every outcome except a non-null answer ends in finishRequest on the task's host. Only
 * not-modified counts as success there; skipped, failure and a null body all finish with false.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

// The outcome of one metadata document UrlRequestTask asked for: an answer is parsed and applied now
// (ResponseParseTask, while its connection is open); any other outcome finishes the request.
class UrlRequestCallback implements ResponseCallback<JSONObject> {
    final UrlRequestTask outer;

    UrlRequestCallback(UrlRequestTask task) {
        this.outer = task;
    }

    @Override
    public void onSkipped() {
        outer.host.finishRequest(false);
    }

    @Override
    public void onNotModified() {
        outer.host.finishRequest(true);
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection connection) {
        if (response == null) {
            outer.host.finishRequest(false);
            return;
        }
        // Run on this thread, not posted, so the connection is still open while the answer is
        // parsed; the task's urlsHash goes along with it.
        new ResponseParseTask(outer.host, response, connection, outer.urlsHash).run();
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        outer.host.finishRequest(false);
    }
}
