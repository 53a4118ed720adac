/*
 * Performs the library's HTTP requests and hands each result to a callback. Each fetch method
 * builds a request object that carries a name, URL, optional hash and optional body, then passes
 * it to executeRequest. When offline, executeRequest answers with onSkipped; otherwise it sets
 * headers and writes any body. It then routes the response code to onNotModified, onSuccess with
 * the parsed stream, or onFailure. Requests that go out are timed, traced and disconnected
 * afterwards, and all request methods synchronize on the client instance.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {

    public static boolean cancelled = false;
    static final String logTag = NetworkClient.class.getSimpleName();
    final String apiKey;
    final ConfigStore configStore;
    final Random random;

    final SdkConfig sdkConfig;
    private final ConfigProvider diagnostics;
    private final NetworkStatus networkStatus;

    private static final String[] strings = new String[]{
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    // strings are kept XOR-encoded and decoded once when the class loads
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public NetworkClient(ConfigStore configStore,
                  Random random,
                  SdkConfig sdkConfig,
                  String key,
                  ConfigProvider diagnostics,
                  NetworkStatus networkStatus) {
        this.configStore = configStore;
        this.random = random;
        this.sdkConfig = sdkConfig;
        this.apiKey = key;
        this.diagnostics = diagnostics;
        this.networkStatus = networkStatus;
    }

    /**
     * Reads the whole stream into memory and decodes it with the charset named by strings[34].
     * Malformed JSON is logged and yields null, while read errors propagate as IOException.
     */
    JSONArray parseJsonArray(InputStream source) throws IOException {
        try {
            return new JSONArray(new String(IoUtils.readAll(source),strings[34]));
        } catch (JSONException e) {
            Logger.error(logTag, strings[35], e);
            return null;
        }
    }

    private void setHeaders(final HttpURLConnection connection, String hash) {
        // The user agent joins a fixed prefix, the SDK version, a separator and the platform info.
        final String userAgent = strings[32]+sdkConfig.version+strings[28] + FileUtil.platformInfo();

        connection.setRequestProperty(strings[29], userAgent);
        connection.setRequestProperty(strings[33], apiKey);
        
        connection.setRequestProperty(strings[30],strings[25]);
        
        connection.setRequestProperty(strings[31],strings[26]);
        // Requests without a hash omit this header entirely rather than sending an empty value.
        if (hash != null) {
            connection.setRequestProperty(strings[27], hash);
        }
    }

    /**
     * Synchronized, so requests on one client run one after another, including their callbacks.
     * Offline requests get onSkipped and are neither timed nor traced.
     */
    private synchronized <T> void executeRequest(final StreamParser<T> streamParser,
                              ResponseCallback<T> responseCallback) {
        if (networkStatus.isOffline()) {
            responseCallback.onSkipped();
            return;
        }
        // Taken from the diagnostics clock before connecting. The trace in finally therefore
        // covers connecting, writing, reading and the callback itself.
        long start = diagnostics.clock().getElapsed();
        Logger.verbose(logTag, strings[20]+streamParser.name+strings[2]+streamParser.url);
        HttpURLConnection connection = null;
        // each way out of the request reports its timing with its own message parts
        String[] timing = {strings[24], strings[23], strings[16]};
        try {
            URL url = new URL(streamParser.url);
            connection = openConnection(url);

            setHeaders(connection, streamParser.hash);

            // A default method is set first, and the branch below replaces it when a body exists.
            // setDoOutput has to precede getOutputStream.
            connection.setRequestMethod(strings[7]); 

            if (streamParser.body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod(strings[4]); 
                connection.setRequestProperty(strings[18], strings[6]);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                byte[] body = IoUtils.toBytes(streamParser.body);
                // An empty body is still sent; it is only recorded as an error in diagnostics.
                if (body.length == 0) {
                	diagnostics.errors().record(ErrorCode.EMPTY_REQUEST_BODY);
                }
                // The body is written and the stream closed before getResponseCode waits for the
                // reply.
                dos.write(body);
                dos.flush();
                dos.close();
            }

            int responseCode = connection.getResponseCode();

            // Only 304 and 200 count as handled. Any other code, including other 2xx codes, goes
            // to onFailure with the live connection so the callback can inspect it.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Logger.debug(logTag, strings[22]+streamParser.name);
                responseCallback.onNotModified();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream stream = new BufferedInputStream(connection.getInputStream());
                // Parsing runs before onSuccess. If parsing throws IOException, control jumps to
                // the IOException branch and the callback gets onFailure instead.
                responseCallback.onSuccess(streamParser.parse(stream), connection);
            } else {
                Logger.warn(logTag, strings[13]+streamParser.name+strings[1]+responseCode);
                responseCallback.onFailure(connection);
            }
            // Reached only when no checked exception occurred. Until then the initial timing parts
            // stay in place, and those are what get traced if an unchecked exception escapes.
            timing = new String[]{strings[21], strings[10], strings[17]};
        } catch (MalformedURLException e) {
            Logger.networkError(logTag, strings[8]+streamParser.name+strings[14], e);
            responseCallback.onFailure(connection);
            timing = new String[]{strings[19], strings[11], strings[3]};
        } catch (IOException e) {
            Logger.networkError(logTag, strings[9]+streamParser.name+strings[15], e);
            // connection is null if opening failed and set if the failure came later, so the
            // callback must handle both.
            responseCallback.onFailure(connection);
            timing = new String[]{strings[12], strings[0], strings[5]};
        } finally {
            // release resources held by a connection
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every outcome except the offline skip, with message parts chosen by the
            // branch that finished.
            Tracing.trace(timing[0] + diagnostics.clock().elapsedSince(start) + timing[1] + streamParser.name + timing[2] + streamParser.url);
        }
    }

    public HttpURLConnection openConnection(URL url) throws IOException {
        // The thread is tagged before the connection opens, so the tag is already set for the
        // traffic that follows.
        DeviceInfoUtils.tagThreadForTraffic();
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Returns whatever the callback stored in the reference during executeRequest, or null if it
     * stored nothing, for example when offline. Any returned connection has already been
     * disconnected in executeRequest's finally.
     */
    public synchronized HttpURLConnection fetch(String appKey, String userId, ResultCallback callback) {
        AtomicReference<HttpURLConnection> result = new AtomicReference<HttpURLConnection>();
        executeRequest(new ConfigRequest(this, appKey, userId), new ConnectionCallback(this, result, callback));
        return result.get();
    }

    /**
     * No hash or body is passed here, so the request carries neither.
     */
    public synchronized void fetchStringSet(String url, ResponseCallback<Set<String>> callback) {
        executeRequest(new FetchSetRequest(this, url), callback);
    }

    public synchronized void fetchJsonObject(String url, String hash, ResponseCallback<JSONObject> responseCallback) {
        executeRequest(new FetchObjectRequest(this, url, hash), responseCallback);
    }

    /**
     * payload goes into the request object alongside the URL and hash.
     */
    public synchronized void fetchJsonArray(String url, String hash, String payload, ResponseCallback<JSONArray> responseCallback) {
        executeRequest(new FetchArrayRequest(this, url, hash, payload), responseCallback);
    }

}
