/*
 * Turns app activity into event builders and passes them to a SenderBackend, a
 * DefaultSenderBackend created in the constructor. Each send method builds one event and calls
 * sendRequest, which drops the event when the backend is disabled and otherwise stamps it through
 * addMetadata (HLC and session timestamps, start time, current analytics events) before
 * dispatching it with a DeliveryMode. start, stop, pause, clear, setSessionId and setExperiments
 * are passed straight to the backend. Pending events are read or counted from the TrackingStore
 * while holding the eventBuffer lock, and upload posts them as one JSON array.
 */
package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds events and hands them to the sender backend.
 */
public class EventSender implements Lifecycle, EventSource {
    static final String TAG = EventSender.class.getSimpleName();

    final DatabaseProvider storage;
    private final AnalyticsManager analytics;
    final NetworkClient networkClient;
    final ConfigProvider configManager;
    /**
     * Read once in the constructor, so every event this sender stamps carries the same start time,
     * while the HLC and session timestamps are read again for each event.
     */
    final long startTime;
    private SenderBackend sender;
    final EventBuffer eventBuffer;
    /**
     * Not final because it is assigned inside the constructor's try block; it stays null when a
     * method lookup throws, and UserIdentifyTask calls invoke on it.
     */
    EventHandler requestHandler;
    final TaskDispatcher taskDispatcher;
    public static boolean debugEnabled = false;
    // The editor connection (EventReporter.listenTo) hears each custom event the app tracks.
    private final List<SourceListener> sourceListeners = new CopyOnWriteArrayList<SourceListener>();

    /**
     * Entries 0 and 2 are the handler keys, and entry 1 is the log message for a failed lookup.
     */
    private static final String[] messages = {"", "", ""};

    public EventSender(DatabaseProvider storage, AnalyticsManager analytics, NetworkClient networkClient, ConfigProvider configManager, EventBuffer eventBuffer, TaskDispatcher taskDispatcher) {
        this.storage = storage;
        this.analytics = analytics;
        this.networkClient = networkClient;
        this.configManager = configManager;
        this.eventBuffer = eventBuffer;
        this.taskDispatcher = taskDispatcher;
        this.startTime = configManager.timestamps().startTime();
        try {
            // Handlers are registered by key and invoked reflectively
            this.requestHandler =new HandlerBuilder(this).addHandler(messages[0],EventSender.class.getDeclaredMethod("",Builder.class, DeliveryMode.class)).addHandler(messages[2],EventSender.class.getDeclaredMethod("",String.class)).build(configManager.environment());
        } catch (NoSuchMethodException e) {
            // After logging, construction continues, so the backend below is still created even
            // though requestHandler was never set.
            Logger.error(TAG,messages[1],e);
        }
        // Created last, once every other field is assigned, and given this instance.
        sender = createSender();
    }

    @Override
    public void addListener(SourceListener listener) {
        // The CopyOnWriteArrayList lets listeners be added while sendCustomEvent iterates; each
        // loop walks a snapshot taken when it starts.
        sourceListeners.add(listener);
    }

    public void setSessionId(String sessionId) {
        sender.setSessionId(sessionId);
    }

    public void start() {
        sender.start();
    }

    public void stop() {
        sender.stop();
    }

    public void pause() {
        sender.pause();
    }

    public void clear() {
        sender.clear();
    }

    public void setExperiments(Set<VariantInfo> set) {
        sender.setExperiments(set);
    }

    protected void dispatch(Builder<?, ?> builder, DeliveryMode mode) {
        dispatchRequest(builder, mode);
    }

    protected void sendVariantEvent(String variantId, VariantInfo variantInfo, Map<String, Object> customProperties) {
        sendRequest(VariantEvent.create().setName(variantId).setVariant(variantInfo).setProperties(customProperties), DeliveryMode.PRIMARY);
    }

    protected void sendCustomEvent(String eventName, Map<String, Object> customProperties) {
        CustomEvent event = CustomEvent.create().setName(eventName).setProperties(customProperties);
        // Listeners hear the event before sendRequest checks isDisabled, so they are told about
        // custom events even when the event itself is then dropped.
        for (SourceListener listener : sourceListeners) {
            listener.onEvent(eventName, event, customProperties);
        }
        sendRequest(event, DeliveryMode.SECONDARY);
    }

    protected void sendOutcomeEvent(Outcome outcome) {
        sendRequest(OutcomeEvent.create().setOutcomeId(outcome.getId()).setOutcome(outcome), DeliveryMode.PRIMARY);
    }

    protected void sendHeartbeat() {
        sendRequest(HeartbeatEvent.create(), DeliveryMode.SECONDARY);
    }

    protected void sendSessionStart() {
        sendRequest(SessionStartEvent.create(),DeliveryMode.PRIMARY);
    }

    protected void sendExperimentEvents(int responseId,Set<Long> interestedEventIds,List<Outcome> outcomes) {

        sendRequest(ExperimentEvent.create().setResponseId(responseId).setEventIds(interestedEventIds).setOutcomes(outcomes),DeliveryMode.PRIMARY);
    }

    protected void sendEnrollmentEvents(Set<Long> interestedEventIds,List<Outcome> outcomes) {
        // The pending events set here and the events that setEvents adds inside sendRequest both
        // come from the same EventQuery.current() filter.
        sendRequest(EnrollmentEvent.create().setEventIds(interestedEventIds).setOutcomes(outcomes).setPendingEvents(analytics.getEventsByFilter(EventQuery.current())),DeliveryMode.PRIMARY);
    }

    protected void sendMetrics(List<Metric> metrics) {
        sendRequest(MetricsEvent.create().setMetrics(metrics),DeliveryMode.SECONDARY);
    }

    protected void onMetricsSent(List<Metric> metrics) {
    }

    protected List<JSONObject> loadPendingEvents() {
        // Runs the environment check before any disk access.
        this.configManager.environment().check();
        List<JSONObject> jsonEvents = new ArrayList();
        // Disk access is allowed under StrictMode only for this call; the finally block restores
        // the previous policy even when reading throws.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            TrackingStore db = this.storage.getStore();
            // Flushing the buffer and reading the store happen under the same lock that
            // countPendingEvents takes, so a count cannot interleave between the two steps.
            synchronized (this.eventBuffer) {
                this.eventBuffer.flush();
                StoreHandle session = db.beginTransaction();
                try {
                    jsonEvents = session.readEvents();
                    // Reached only if readEvents did not throw; end() in the finally block closes
                    // the transaction on both paths.
                    session.setSuccessful();
                } finally {
                    session.end();
                }
            }
            return jsonEvents;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    protected boolean hasPendingEvents() {
        // When the environment is disabled this returns false without opening the store.
        if(!this.configManager.environment().isEnabled()){
            return false;
        }
        return countPendingEvents() != 0;
    }

    protected int countPendingEvents() {
        this.configManager.environment().check();
        int events = 0;
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            TrackingStore db = this.storage.getStore();
            synchronized (this.eventBuffer) {
                StoreHandle session = db.beginTransaction();
                try {
                    // Adds the stored rows to the events still held in memory: 3 stored plus 2
                    // buffered gives 5, and hasPendingEvents then returns true.
                    events = session.count() + this.eventBuffer.size();
                    session.setSuccessful();
                } finally {
                    session.end();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        return events;
    }

    protected void sendBatch(List<JSONObject> batch, HttpURLConnection connection) {
        sender.sendBatch(batch, connection);
    }

    private void dispatchRequest(Builder<?, ?> builder, DeliveryMode mode) {
        sender.dispatch(builder, mode);
    }

    private void sendRequest(Builder<?, ?> builder, DeliveryMode mode) {
        // A disabled backend receives nothing: the builder is discarded before any metadata or
        // events are added to it.
        if (sender.isDisabled()) {
            return;
        }
        addMetadata(builder);
        dispatch(builder, mode);
    }

    private void addMetadata(Builder<?, ?> builder) {
        // Both timestamps are read from configManager at the moment of each send, not cached.
        addTimestamps(builder, this.configManager.timestamps().hlcEventsSentTimestamp(), this.configManager.timestamps().sessionEventsSentTimestamp());
    }

    private void addTimestamps(Builder<?, ?> builder, long hlcEventsSentTimestamp, long sessionEventsSentTimestamp) {
        applyCounters(builder, hlcEventsSentTimestamp, sessionEventsSentTimestamp);
        setEvents(builder);
    }

    private void setEvents(Builder<?, ?> builder) {
        builder.setEvents(this.analytics.getEventsByFilter(EventQuery.current()));
    }

    private void applyCounters(Builder<?, ?> builder, long hlc, long sessionEvents) {
        builder.setHlcTimestamp(hlc);
        builder.setSessionTimestamp(sessionEvents);
        builder.setStartTime(this.startTime);
    }

    private SenderBackend createSender(){
        return new DefaultSenderBackend(this);
    }

    /**
     * Static bridges that let other classes in the package run the private addMetadata and
     * setEvents on a given sender.
     */
    static void addMetadata(EventSender eventSender, Builder builder) {
        eventSender.addMetadata(builder);
    }

    static void setEvents(EventSender eventSender, Builder builder) {
        eventSender.setEvents(builder);
    }

    // The results server's URL, set by whoever knows it; while it is null, upload() leaves the events stored.
    volatile String uploadUrl;

    // Lifecycle: posts the stored events as one JSON array (UploadTask runs it, in the process that keeps
    // the store); a posted batch comes back through sendBatch, which takes it out of the store.
    @Override
    public void upload() {
        // Does nothing until a URL is set and the environment is enabled; the stored events stay
        // where they are.
        if (uploadUrl == null || !configManager.environment().isEnabled()) {
            return;
        }
        List<JSONObject> batch = loadPendingEvents();
        // An empty store sends no request; otherwise the loaded list is both serialized as the
        // request body and handed to UploadCallback.
        if (!batch.isEmpty()) {
            networkClient.fetchJsonArray(uploadUrl, null, new JSONArray(batch).toString(), new UploadCallback(this, batch));
        }
    }

    // Lifecycle: the checksum of the state kept in step across processes; the sender keeps none there.
    @Override
    public long checksum() {
        return 0;
    }
}
