/*
 * apply keeps the newest metadata by event clock, records its URL-list hash, queues its evaluation
 * on the background pool and reports back through ConfigApplyCallback. save persists the hash and
 * clear forgets both. Every method takes the same lock, so an apply never interleaves with a clear
 * or a save.
 */
package com.apptimize;

// The config store: the metadata applied last in this process and the hash of the URL list it came from
// (kept in the app's preferences and sent with the next config request). It hands each newly parsed
// metadata to the session, which evaluates it with its StateManager (MetaDataFetchTask).
class ConfigStore {
    private static final String HASH_KEY = "metadataUrlsHash";
    private final ConfigProvider config;
    private final ApptimizeSession session;
    private ExperimentBranch current;
    private String hash;

    ConfigStore(ConfigProvider config, ApptimizeSession session) {
        this.config = config;
        this.session = session;
        this.hash = PreferenceStore.getInstance().getString(config.context, HASH_KEY, null);
    }

    // Metadata older than the one applied (by its event clock) is not applied.
    synchronized void apply(ExperimentBranch branch, String urlsHash, String etag, ConfigApplyCallback callback) {
        // Only strictly older metadata is rejected: with current at clock 5, clock 4 is stale but
        // another clock 5 is applied.
        if (current != null && branch.getEventClock() < current.getEventClock()) {
            Logger.warn(ConfigLoader.logTag, "Metadata " + branch.getEventClock() + " is older than " + current.getEventClock());
            callback.onStale();
            return;
        }
        current = branch;
        // Only the in-memory hash changes here; it reaches preferences when save runs, which
        // ConfigLoader's refresh does at its end.
        hash = urlsHash;
        config.getEnvironment().execute(ThreadPools.BACKGROUND,
                new MetaDataFetchTask(session, branch, urlsHash, etag, callback.isForced()));
        callback.onApplied();
    }

    synchronized void clear() {
        current = null;
        hash = null;
    }

    // Whether there is metadata to evaluate: applied in this process, or stored by the StateManager.
    synchronized boolean hasConfig() {
        // Still true after clear while the StateManager holds a stored state.
        return current != null || session.getExperimentState() != null;
    }

    synchronized String getHash() {
        return hash;
    }

    synchronized void save() {
        PreferenceStore.getInstance().putString(config.context, HASH_KEY, hash);
    }
}
