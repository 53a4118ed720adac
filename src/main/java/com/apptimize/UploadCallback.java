/*
 * Each upload gets its own callback holding the batch it sent. Only onSuccess acts on it, passing
 * the batch and the open connection to sender.sendBatch; the response array is not read. The other
 * three outcomes only log.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// The answer to an upload of stored events: a posted batch goes back to EventSender.sendBatch (out of the
// store); otherwise the events stay stored for the next upload.
final class UploadCallback implements ResponseCallback<JSONArray> {
    private final EventSender sender;
    private final List<JSONObject> batch;

    UploadCallback(EventSender sender, List<JSONObject> batch) {
        this.sender = sender;
        this.batch = batch;
    }

    @Override
    public void onSuccess(JSONArray response, HttpURLConnection connection) {
        sender.sendBatch(batch, connection);
    }

    @Override
    public void onNotModified() {
        Logger.debug(EventSender.TAG, "upload not taken (not modified)");
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        Logger.warn(EventSender.TAG, "upload failed; " + batch.size() + " events stay stored");
    }

    @Override
    public void onSkipped() {
        Logger.debug(EventSender.TAG, "offline; upload skipped");
    }
}
