/*
 * Every request of a refresh is counted by beginRequest and finishRequest, and the refresh ends up
 * to date only when each counted request finished as applied or not modified. The loader is also
 * the config request's ResultCallback, so fetch reports back into the same counters and into the
 * urls field that refresh reads next.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import org.json.JSONObject;

// The metadata loader, the session's refresh task: after the stored state (ConfigRefreshTask) it asks the
// server for the URLs of the app's metadata (NetworkClient.fetch), then for each metadata document
// (UrlRequestTask), whose answers are parsed (ResponseParseTask) into the config store. It keeps the
// metadata state the session's MetadataStateChangedListeners hear: REFRESHING while a refresh runs,
// PENDING while there is no metadata to evaluate, UP_TO_DATE once every request of a refresh was applied
// or not modified. A refresh runs on the calling thread (requests block), one at a time.
class ConfigLoader extends Task implements ResultCallback {
    static final String logTag = ConfigLoader.class.getSimpleName();

    // Shown each metadata response first; while it wants more, the response is not applied.
    interface ResponseHandler {
        void onResponse(JSONObject response);

        boolean hasMore();
    }

    final ConfigStore configStore;
    // What metadata is parsed with (ExperimentBranch.parse).
    final ConfigProvider config;
    /**
     * Volatile, so a handler set from another thread is seen by the thread running the refresh.
     */
    volatile ResponseHandler responseHandler;
    // Whether the running refresh is forced (the session evaluates the metadata even if unchanged).
    boolean forced;
    private final NetworkClient client;
    private final ApptimizeSession session;
    private EnumSet<StateFlag> state = EnumSet.noneOf(StateFlag.class);
    /**
     * started counts the requests begun in the current refresh and finished counts those that
     * ended applied or not modified; both are reset when a refresh starts.
     */
    private int started;
    private int finished;
    /**
     * Filled by onSuccess during fetch and taken by refresh straight after.
     */
    private Set<String> urls;
    /**
     * Never reset once set, so this loader evaluates stored metadata at most once.
     */
    private boolean storedEvaluated;

    ConfigLoader(ConfigProvider config, NetworkClient client, ApptimizeSession session) {
        this.config = config;
        this.configStore = client.configStore;
        this.client = client;
        this.session = session;
    }

    // The session's refresh (ApptimizeSession.refresh runs it on a worker thread).
    @Override
    public void run() {
        refresh(false);
    }

    // A forced refresh first forgets the stored URL-list hash (ResetStateTask), so all metadata is sent again.
    synchronized void refresh(boolean force) {
        // Runs before the enabled check; when the library is disabled, refresh returns before any
        // state change, so listeners hear nothing.
        new ConfigRefreshTask(this, config).run();
        if (!config.getConfig().isEnabled()) {
            return;
        }
        if (force) {
            new ResetStateTask(this).run();
        }
        if (!storedEvaluated && hasStoredConfig()) {
            // the stored metadata is evaluated while the server is asked
            storedEvaluated = true;
            config.getEnvironment().execute(ThreadPools.BACKGROUND, new UpdateTask(session));
        }
        forced = force;
        started = 0;
        finished = 0;
        // PENDING stays on while no metadata is stored or applied, and UP_TO_DATE is off until the
        // outcome is known.
        updateState(StateFlag.REFRESHING, true, StateFlag.PENDING, !hasStoredConfig(), StateFlag.UP_TO_DATE, false);
        try {
            beginRequest();
            client.fetch(config.appKey, session.getUserId(), this);
            // Clearing urls stops a later refresh whose fetch brings no list from reusing this
            // one.
            Set<String> named = urls;
            urls = null;
            if (named != null) {
                // The hash is CryptoUtils' order-independent checksum of the URL set, so the same
                // URLs in any order give the same hash.
                new UrlRequestTask(this, new ArrayList<String>(named), client,
                        String.valueOf(CryptoUtils.checksum(named))).run();
            }
        } finally {
            // In finally, so the hash is saved and REFRESHING is cleared even when a request
            // throws. Example: a failed config request leaves started 1 and finished 0, so
            // UP_TO_DATE stays off; a not-modified answer gives 1 and 1, so it turns on.
            saveState();
            updateState(StateFlag.REFRESHING, false, StateFlag.PENDING, !hasStoredConfig(), StateFlag.UP_TO_DATE,
                    finished == started);
        }
    }

    synchronized void beginRequest() {
        started++;
    }

    // A request ended: applied or not modified (true), or not.
    synchronized void finishRequest(boolean applied) {
        if (applied) {
            finished++;
        }
    }

    boolean hasStoredConfig() {
        return configStore.hasConfig();
    }

    void clearConfig() {
        configStore.clear();
    }

    void saveState() {
        configStore.save();
    }

    // Sets three flags; the session's listeners hear the state when it changed.
    void updateState(StateFlag first, boolean firstOn, StateFlag second, boolean secondOn, StateFlag third, boolean thirdOn) {
        // An unchanged state returns early, so listeners are not told twice; they also get their
        // own copy and cannot change the loader's state through it.
        EnumSet<StateFlag> next;
        synchronized (this) {
            next = EnumSet.copyOf(state);
            set(next, first, firstOn);
            set(next, second, secondOn);
            set(next, third, thirdOn);
            if (next.equals(state)) {
                return;
            }
            state = next;
        }
        session.onMetadataStateChanged(EnumSet.copyOf(next));
    }

    static void applyState(ConfigLoader loader, StateFlag first, boolean firstOn, StateFlag second, boolean secondOn) {
        // The first flag is passed again as the third, so only two flags change.
        loader.updateState(first, firstOn, second, secondOn, first, firstOn);
    }

    private static void set(EnumSet<StateFlag> flags, StateFlag flag, boolean on) {
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    // The config request's outcome (NetworkClient.fetch): the metadata URLs it names are asked for next.

    @Override
    public void onSkipped() {
        // Skipped requests, failed requests and successes that name no URLs all leave finished
        // behind started, so the refresh does not end up to date.
        Logger.debug(logTag, "Offline: the metadata is not refreshed");
        finishRequest(false);
    }

    @Override
    public void onNotModified() {
        finishRequest(true);
    }

    @Override
    public void onSuccess(Set<String> named, HttpURLConnection connection) {
        urls = named;
        // A success that names no URLs counts as not applied.
        finishRequest(named != null);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        finishRequest(false);
    }
}
