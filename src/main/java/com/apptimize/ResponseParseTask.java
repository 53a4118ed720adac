/*
 * Handles one JSON config response for a ConfigLoader. If the loader has a response handler, the
 * handler gets the response first. When the handler reports more to come, the request is finished
 * and nothing is parsed. Otherwise the response is parsed into an ExperimentBranch against the
 * loader's config. That branch goes to the config store with the URL hash, a response header value
 * and a callback tied to this task. A JSON error or rule error is logged and ends the task before
 * anything is applied.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// Parses an Apptimize config object received from the server
class ResponseParseTask extends Task {
    ResponseParseTask(ConfigLoader loader, JSONObject response, HttpURLConnection connection, String urlsHash) {
        this.host = loader;
        this.response = response;
        this.connection = connection;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        try {
            if (host.responseHandler != null) {
                host.responseHandler.onResponse(response);
                if (host.responseHandler.hasMore()) {
                    // Returns before parsing, so a response is not applied while the handler still
                    // expects more.
                    host.finishRequest(false);
                    return;
                }
            }
            ExperimentBranch branch = ExperimentBranch.parse(response, host.config);
            // The header name is messages[1]; getHeaderField gives null when the header is absent,
            // and the value is passed on as it is.
            String headerValue = connection.getHeaderField(messages[1]);
            Logger.info(ConfigLoader.logTag, messages[0]);
            // The callback receives this task, which gives it the loader, the response, the
            // connection and urlsHash.
            host.configStore.apply(branch, urlsHash, headerValue, new ConfigApplyCallback(this));
        }
        catch (JSONException e) {
            Logger.error(ConfigLoader.logTag, messages[2], e);
        }
        catch (RuleException e) {
            Logger.error(ConfigLoader.logTag, messages[3], e);
        }
    }

    final ConfigLoader host;
    final JSONObject response;
    final HttpURLConnection connection;
    final String urlsHash;
    /**
     * Four texts built at class load: 0 is the info log, 1 the header name, and 2 and 3 the error
     * logs for JSON and rule failures.
     */
    private static final String[] messages;

    static {
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        messages = decoded;
    }

    // XOR-decodes the stored text
    private static String decode(String encoded) {
        // Each character is XORed with key(i) for its position, and the key repeats every five
        // characters.
        char[] data = encoded.toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        return (new String(data)).intern();
    }

    private static char key(int i) {
        switch (i % 5) {
            case 0: {
                return 98;
            }
            case 1: {
                return 114;
            }
            case 2: {
                return 6;
            }
            case 3: {
                return 115;
            }
            default: {
                return 114;
            }
        }
    }
}
