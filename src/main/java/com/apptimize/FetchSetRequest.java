/*
 * Parses the response as a JSON array and copies its entries into a LinkedHashSet. The set keeps
 * first-seen order and drops duplicates.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

// A GET of a JSON array of strings (a URL list), read as a set.
class FetchSetRequest extends StreamParser<Set<String>> {
    FetchSetRequest(NetworkClient client, String url) {
        super(client);
        this.url = url;
        this.name = "string set";
    }

    @Override
    public Set<String> parse(InputStream response) throws IOException {
        JSONArray array = outer.parseJsonArray(response);
        // A null array from parseJsonArray is passed through as null rather than turned into an
        // empty set.
        if (array == null) {
            return null;
        }
        // Duplicates collapse while order is kept: ["b", "a", "b"] gives {b, a}.
        Set<String> values = new LinkedHashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }
}
