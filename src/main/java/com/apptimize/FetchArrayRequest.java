/*
 * Fills the StreamParser request fields (url, hash, body and a name) and parses the response
 * stream as a JSON array through outer.parseJsonArray. Whatever parseJsonArray returns for a bad
 * body is returned unchanged.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;

// A POST of a payload (its body) answered by a JSON array.
class FetchArrayRequest extends StreamParser<JSONArray> {
    FetchArrayRequest(NetworkClient client, String url, String hash, String payload) {
        super(client);
        this.url = url;
        this.hash = hash;
        this.body = payload;
        this.name = "json array";
    }

    @Override
    public JSONArray parse(InputStream response) throws IOException {
        return outer.parseJsonArray(response);
    }
}
