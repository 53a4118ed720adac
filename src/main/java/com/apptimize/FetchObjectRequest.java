/*
 * Sets the URL, the hash and a name on the StreamParser fields, then parses the whole response as
 * UTF-8 text into a JSONObject.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

// A GET of a JSON object (a metadata document), with the hash the server may answer 304 to.
class FetchObjectRequest extends StreamParser<JSONObject> {
    FetchObjectRequest(NetworkClient client, String url, String hash) {
        super(client);
        this.url = url;
        this.hash = hash;
        this.name = "json object";
    }

    @Override
    public JSONObject parse(InputStream response) throws IOException {
        // Malformed JSON is logged and returns null instead of throwing. An IOException from
        // reading the stream still propagates to the caller.
        try {
            // The whole body is read into memory before parsing starts.
            return new JSONObject(new String(IoUtils.readAll(response), "UTF-8"));
        } catch (JSONException e) {
            Logger.error(NetworkClient.logTag, "Unparsable JSON object from " + url, e);
            return null;
        }
    }
}
