/*
 * Starts a JSON fetch through the network client for URLs in the given list. Before each fetch it
 * logs the URL and tells the loader that a request has begun. Each fetch gets a UrlRequestCallback
 * bound to this task. With the flag at zero, every URL is fetched in list order; a nonzero flag
 * stops the loop after the first URL.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

// Requests each of the given URLs
class UrlRequestTask extends Task {
    UrlRequestTask(ConfigLoader loader, List<String> urls, NetworkClient client, String urlsHash) {
        this.host = loader;
        this.urls = urls;
        this.apiClient = client;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // Read once before the loop, so all iterations see the same value.
        int flag = TreeVariable.flag;
        Iterator<String> iter = urls.iterator();

        while (iter.hasNext()) {
            String url = iter.next();
            Logger.debug(ConfigLoader.logTag, urlPrefix + url);
            // Called before the fetch starts, so the loader's begin step comes before that fetch's
            // callback can run.
            host.beginRequest();
            apiClient.fetchJsonObject(url, "", new UrlRequestCallback(this));
            if (flag != 0) {
                break;
            }
        }
    }

    final ConfigLoader host;
    final NetworkClient apiClient;
    final List urls;
    final String urlsHash;
    /**
     * Log prefix, built once at class load by XORing with the five-value key below.
     */
    private static final String urlPrefix;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        urlPrefix = (new String(data)).intern();
    }

    /**
     * XOR key for position i from five values chosen by i % 5.
     */
    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 90;
            }
            case 1: {
                return 54;
            }
            case 2: {
                return 17;
            }
            case 3: {
                return 77;
            }
            default: {
                return 121;
            }
        }
    }
}
