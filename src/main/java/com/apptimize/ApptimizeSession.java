/*
 * Holds the app's listeners and the user's facts, and drives evaluation: metadata goes through
 * apply to the StateManager with an EvaluationContext built from those facts, and the StateManager
 * reports back through onEnrolled, onUnenrolled, onResultsChanged and accept. Each report becomes
 * one background task per app listener, and the static notify methods post the listener calls to
 * the main thread. stateManager, eventSender, analytics, viewStyles and refreshTask are set after
 * construction, so methods read each into a local once and skip that work while it is null.
 * Session start and end restart the heartbeat timer and start or pause the event sender.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// The library's session, made by the start (Apptimize.setup): it keeps the app's listeners and the user's
// facts, hands fetched metadata to the StateManager, turns what the StateManager reports (enrollments,
// results) into the notify tasks of the app's listeners, and starts and ends sessions as the app's
// activities come and go.
public class ApptimizeSession extends ClientSession implements Listener, StyleSink, PropertySource {
    static final String TAG = ApptimizeSession.class.getSimpleName();
    // A running session sends a heartbeat this often.
    private static final long HEARTBEAT_MILLIS = 60000;

    /**
     * The listener lists are copy-on-write, so the loops below and the copy in onResultsChanged go
     * over a fixed snapshot while the app adds or removes listeners.
     */
    final List<SessionChangeListener> sessionListeners = new CopyOnWriteArrayList<SessionChangeListener>();
    final List<Apptimize.MetadataStateChangedListener> metadataStateListeners =
            new CopyOnWriteArrayList<Apptimize.MetadataStateChangedListener>();
    final List<Apptimize.OnTestEnrollmentChangedListener> enrollmentListeners =
            new CopyOnWriteArrayList<Apptimize.OnTestEnrollmentChangedListener>();
    final List<Apptimize.OnExperimentsProcessedListener> processedListeners =
            new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    final List<ResultsListener> resultsListeners = new CopyOnWriteArrayList<ResultsListener>();
    /**
     * The run listeners are read when each RunListenersTask is made; notifyExperimentRun skips
     * whichever of them is null.
     */
    volatile Apptimize.OnExperimentRunListener experimentRunListener;
    volatile Apptimize.OnTestRunListener testRunListener;

    final ConfigProvider config;
    /**
     * The stored device id; getTargetingId falls back to it while customerUserId is null.
     */
    private final String userId;
    private volatile String customerUserId;
    /**
     * getAttributes and getGroups hand out copies, while hasKey and getValue read this map live.
     */
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private final Set<String> groups = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Variant ids whose tests have run in this process. add returning true marks a first run, and
     * onUnenrolled removes the id so a later enrollment in that variant counts as first again.
     */
    private final Set<Long> runVariantIds = Collections.synchronizedSet(new HashSet<Long>());
    private final JSONObject deviceInfo;
    /**
     * The last Update the StateManager reported, handed back on each track or update call; it
     * starts with no enrollments.
     */
    private volatile Update update = new Update(new HashMap<Long, EnrollmentState>(), new ArrayList<EnrollmentState>(), -1L);
    /**
     * The latest styles from accept, kept so applyChanges can push them to viewStyles again when
     * an activity resumes.
     */
    private volatile List<EventItem> styles = Collections.emptyList();
    /**
     * Counts startSession calls under this object's lock; 1 is the first session.
     */
    private int sessionId;

    // Set by the start once they are made.
    StateManager stateManager;
    EventSender eventSender;
    AnalyticsManager analytics;
    // Where the styles of this user's enrollments go once the view layer is joined (null until then).
    StyleSink viewStyles;
    // Asks the server for the app's metadata (the metadata loader's refresh).
    Task refreshTask;

    /**
     * Reads the stored user id and builds the device info. A JSONException there is logged and
     * leaves an empty JSONObject, so the session is still made.
     */
    ApptimizeSession(ConfigProvider config, boolean enabledActivitiesOnly) {
        super(enabledActivitiesOnly);
        this.config = config;
        Context context = config.context;
        this.userId = DeviceInfoUtils.readStoredId(context, config);
        JSONObject info;
        try {
            info = DeviceInfoUtils.buildDeviceInfo(context, DeviceInfoUtils.hasVersionChanged(context, config));
        } catch (JSONException e) {
            Logger.error(TAG, "device info", e);
            info = new JSONObject();
        }
        this.deviceInfo = info;
        Logger.info(TAG, "device " + userId + (DeviceInfoUtils.isFirstRun(context, config) ? ", first run" : "")
                + (DeviceInfoUtils.isDebuggable(context, config) ? ", debuggable" : "") + ": " + deviceInfo);
    }

    void addListener(SessionChangeListener listener) {
        sessionListeners.add(listener);
    }

    // StateManager's listener (on the background executor) ---------------------------------------------

    @Override
    public void onEnrolled(Enrollment enrollment) {
        // Posts one task per listener to the background pool instead of calling the listener on
        // the StateManager's thread.
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            config.getEnvironment().execute(ThreadPools.BACKGROUND, new EnrollmentListenerTask(this, listener, enrollment));
        }
    }

    @Override
    public void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
        // The id is dropped first, so a later enrollment in this variant is reported by runTests
        // as a first run.
        runVariantIds.remove(enrollment.getVariantId());
        for (Apptimize.OnTestEnrollmentChangedListener listener : enrollmentListeners) {
            config.getEnvironment().execute(ThreadPools.BACKGROUND, new UnenrollListenerTask(this, listener, enrollment, reason));
        }
    }

    @Override
    public void onResultsChanged(Update update) {
        // Stored before anything else, so the next apply or update passes this Update to the
        // StateManager.
        this.update = update;
        // ResultsChangedTask runs on this thread. Only the processed listeners are posted, with a
        // copy of their list taken now.
        new ResultsChangedTask(this, update).run();
        config.getEnvironment().execute(ThreadPools.BACKGROUND, new ListenersNotifyTask(this,
                new ArrayList<Apptimize.OnExperimentsProcessedListener>(processedListeners)));
    }

    @Override
    public void accept(List<EventItem> styles) {
        this.styles = styles;
        // Without a joined view layer the styles are only kept; applyChanges delivers them later.
        StyleSink sink = viewStyles;
        if (sink != null) {
            sink.accept(styles);
        }
    }

    // The steps of the listener tasks: each turns what it gets into the app's terms and posts
    // the app's listener call to the main thread.

    static void notifyUnenrolled(ApptimizeSession session, Apptimize.OnTestEnrollmentChangedListener listener,
                            Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
        // testInfo is built here on the background task, so the main-thread task gets a finished
        // ApptimizeTestInfo carrying the targeting id current at this moment.
        ThreadUtils.enqueue(TAG, new UnenrolledNotifyTask(session, listener, session.testInfo(enrollment), reason));
    }

    static void notifyEnrolled(ApptimizeSession session, Apptimize.OnTestEnrollmentChangedListener listener,
                            Enrollment enrollment) {
        ThreadUtils.enqueue(TAG, new EnrolledNotifyTask(session, listener, session.testInfo(enrollment)));
    }

    static void notifyExperimentRun(ApptimizeSession session, Apptimize.OnExperimentRunListener experimentListener,
                            Apptimize.OnTestRunListener testListener, Long variantId, boolean firstRun) {
        // Looks the variant up in the root branch of the current snapshot. If the snapshot, the
        // branch or the enrollment is missing, nothing is recorded or posted.
        ExperimentSnapshot snapshot = session.getExperimentSnapshot();
        ExperimentBranch branch = snapshot == null ? null : snapshot.getRootBranch();
        Enrollment enrollment = branch == null ? null : branch.getEnrollment(variantId);
        if (enrollment == null) {
            return;
        }
        // The run is recorded before any listener is told, even when both listeners are null.
        new VariationMethodRecorderTask(new ExperimentRun(enrollment.getExperimentName(),
                enrollment.getVariantName())).run();
        if (experimentListener != null) {
            ThreadUtils.enqueue(TAG, new ExperimentRunNotifyTask(session, experimentListener, enrollment, firstRun));
        }
        if (testListener != null) {
            ThreadUtils.enqueue(TAG, new TestRunNotifyTask(session, testListener, session.testInfo(enrollment), firstRun));
        }
    }

    void notifyListeners(List<Apptimize.OnExperimentsProcessedListener> listeners) {
        ThreadUtils.enqueue(TAG, new ExperimentsProcessedNotifier(this, listeners));
    }

    // Posts the change of the metadata loader's state to the app's listeners (on the main thread).
    void onMetadataStateChanged(EnumSet<StateFlag> state) {
        ThreadUtils.enqueue(TAG, new MetadataStateNotifyTask(this, state));
    }

    private ApptimizeTestInfo testInfo(Enrollment enrollment) {
        return ApptimizeTestInfo.of(enrollment, getTargetingId());
    }

    // Metadata and evaluation --------------------------------------------------------------------------

    // The metadata the loader fetched (the config store keeps the hash of its URLs): evaluated for this user.
    void fetchMetaData(ExperimentBranch metaData, String urlHash, String etag, boolean force) {
        apply(metaData, force);
    }

    // A config the editor sent: evaluated as it is.
    void setConfig(ExperimentBranch branch) {
        apply(branch, true);
    }

    // No variant is forced (the id set is empty): every enrollment is evaluated.
    private void apply(ExperimentBranch branch, boolean force) {
        StateManager manager = stateManager;
        // Before the start sets the StateManager, or for a null branch, the metadata is dropped,
        // not queued.
        if (manager == null || branch == null) {
            return;
        }
        // Each call builds a fresh EvaluationContext, so a change to the user's facts takes effect
        // on the next evaluation; ExperimentsPostTask gets this session for the result.
        manager.track(branch, userId, null, update, new HashSet<Long>(), force,
                evaluationContext(), new ExperimentsPostTask(this));
    }

    // Evaluates the current metadata again (the user's facts changed).
    void update() {
        StateManager manager = stateManager;
        if (manager != null) {
            // Works like apply but over the metadata the StateManager already holds, and is always
            // forced.
            manager.update(update, new HashSet<Long>(), true, evaluationContext(),
                    new ExperimentsPostTask(this));
        }
    }

    // Asks the server for the app's metadata again.
    void refresh() {
        Task task = refreshTask;
        // Does nothing until the start sets refreshTask.
        if (task != null) {
            ThreadUtils.execute(TAG, task);
        }
    }

    // StateManager sent this user's enrollments: their tests run.
    void trackEnrollment(ExperimentBranch branch, String user, String measurementName, boolean notify) {
        // With notify false the enrollments are taken, but no test runs and no listener is told.
        if (notify) {
            runTests(branch);
        }
    }

    // Each of the user's active enrollments in the branch runs its test (the first time in this run, or not).
    private void runTests(ExperimentBranch branch) {
        StateManager manager = stateManager;
        if (manager == null || branch == null) {
            return;
        }
        // Only ids that are both active in the StateManager and present in this branch run. With
        // ids 7 and 9 active and only 7 in the branch, one task is posted, for 7, with firstRun
        // true the first time and false on later resumes.
        for (Long id : manager.getActiveIds()) {
            if (branch.getEnrollment(id) != null) {
                boolean firstRun = runVariantIds.add(id);
                config.getEnvironment().execute(ThreadPools.BACKGROUND,
                        new RunListenersTask(this, experimentRunListener, testRunListener, id, firstRun));
            }
        }
    }

    /**
     * Gathers the user's facts at this moment: the targeting id, copies of the attributes and
     * groups, and this session as the live property source.
     */
    EvaluationContext evaluationContext() {
        return new EvaluationContext(getUserId(), getCustomerUserId(), getAttributes(), getTargetingId(),
                getGroups(), getProperties(), Platform.getInfo(), -1);
    }

    ExperimentState getExperimentState() {
        StateManager manager = stateManager;
        return manager == null ? null : manager.getCurrentRecord();
    }

    ExperimentSnapshot getExperimentSnapshot() {
        StateManager manager = stateManager;
        return manager == null ? null : manager.getCache();
    }

    // The user's variables of the given kinds, by name.
    Map<String, Variant> getVariables(Set<String> kinds) {
        // Filters the snapshot's variables by each variant's kind(); with no snapshot the result
        // is an empty map, not null.
        Map<String, Variant> result = new HashMap<String, Variant>();
        ExperimentSnapshot snapshot = getExperimentSnapshot();
        if (snapshot != null) {
            for (Map.Entry<String, Variant> entry : snapshot.getVariablesByName().entrySet()) {
                if (kinds.contains(entry.getValue().kind())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    ExperimentSnapshot currentResults() {
        return getExperimentSnapshot();
    }

    // The user's facts --------------------------------------------------------------------------------

    String getUserId() {
        return userId;
    }

    String getCustomerUserId() {
        return customerUserId;
    }

    void setCustomerUserId(String customerUserId) {
        // The id is stored first, so the update below builds its context with it as the targeting
        // id; after that the event sender is told. Setting null makes targeting fall back to the
        // stored id.
        this.customerUserId = customerUserId;
        StateManager manager = stateManager;
        if (manager != null) {
            // The walk buckets the user by this id from now on.
            manager.setUserId(customerUserId);
        }
        update();
        // The events tracked from now on carry the id (the event sender's UserIdentifyTask).
        EventSender sender = eventSender;
        if (sender != null) {
            sender.setSessionId(customerUserId);
        }
    }

    // The id the user is targeted and bucketed by: the app's id for the user where it gave one.
    String getTargetingId() {
        // For example, customerUserId "c-1" gives "c-1"; once it is set back to null, the stored
        // device id is used again.
        String customer = customerUserId;
        return customer != null ? customer : userId;
    }

    Map<String, Object> getAttributes() {
        return new HashMap<String, Object>(attributes);
    }

    Collection<String> getGroups() {
        // Copying a synchronized set must hold its lock, because the wrapper does not lock
        // iteration.
        synchronized (groups) {
            return new HashSet<String>(groups);
        }
    }

    /**
     * Returns the session itself, so evaluations read attributes live through hasKey and getValue.
     */
    PropertySource getProperties() {
        return this;
    }

    @Override
    public boolean hasKey(String key) {
        return attributes.containsKey(key);
    }

    @Override
    public Object getValue(String key) {
        return attributes.get(key);
    }

    // Tracks an event the app names (with its properties, or null).
    void trackEvent(String name, Map<String, Object> properties) {
        EventSender sender = eventSender;
        if (sender != null) {
            // A null properties map becomes an empty one, so the sender always gets a map; without
            // an event sender the event is dropped.
            sender.sendCustomEvent(name, properties == null ? new HashMap<String, Object>() : properties);
        }
    }

    // The session's own life --------------------------------------------------------------------------

    // The resumed activity shows the user's changes: their tests run.
    @Override
    void applyChanges() {
        // Styles go first, then the tests run over the current snapshot's root branch; without a
        // snapshot only the styles are applied.
        StyleSink sink = viewStyles;
        if (sink != null) {
            sink.accept(styles);
        }
        ExperimentSnapshot snapshot = getExperimentSnapshot();
        if (snapshot != null) {
            runTests(snapshot.getRootBranch());
        }
    }

    @Override
    void startSession() {
        final int id;
        synchronized (this) {
            // The id and the timer swap share one lock, so concurrent starts get distinct ids and
            // only the last timer keeps running. A cancelled java.util.Timer cannot schedule
            // again, hence the new daemon timer.
            id = ++sessionId;
            sessionTimer.cancel();
            sessionTimer = new java.util.Timer(TAG, true);
            // The first heartbeat comes one interval after the start, then one every
            // HEARTBEAT_MILLIS (60 s).
            sessionTimer.schedule(new HeartbeatTask(this), HEARTBEAT_MILLIS, HEARTBEAT_MILLIS);
        }
        EventSender sender = eventSender;
        if (sender != null) {
            try {
                sender.start();
                sender.sendSessionStart();
            } catch (RuntimeException e) {
                // A failing event sender is reported, and the session starts without its start event.
                config.getErrorReporter().report(ErrorCode.START_FAILURE, e);
            }
        }
        try {
            // A JSONException from the session info is only logged with the session id, and the
            // start goes on.
            DiagnosticLog.logValue(TAG, new SessionJson(getSessionInfo()));
        } catch (JSONException e) {
            Logger.error(TAG, "session " + id, e);
        }
        // Session 1 does not refresh; sessions 2, 3 and later ask the server again, and the
        // foreground listeners are told which case applies.
        boolean willRefresh = id > 1;
        ThreadUtils.enqueue(TAG, new ForegroundNotifyTask(this, willRefresh));
        if (willRefresh) {
            refresh();
        }
    }

    @Override
    void endSession() {
        Logger.info(TAG, "session " + sessionId + " ended, active " + activityTracker.lastSpan() + " ms");
        // Analytics is stopped, but the event sender is only paused, so a later startSession can
        // start it again.
        AnalyticsManager manager = analytics;
        if (manager != null) {
            manager.stop();
        }
        EventSender sender = eventSender;
        if (sender != null) {
            sender.pause();
        }
    }

    // Stops the session's work for good (Apptimize.disable).
    synchronized void disable() {
        // Holds the same lock startSession swaps the timer under, so it cancels whichever timer is
        // current; HeartbeatTask also checks disabled.
        disabled = true;
        sessionTimer.cancel();
        EventSender sender = eventSender;
        if (sender != null) {
            sender.stop();
        }
    }

    synchronized SessionState getSessionInfo() {
        // Synchronized, so the id read matches the one startSession last set.
        return new SessionState(sessionId, this, deviceInfo);
    }

    // The session for the debug log: its user and the current experiment snapshot.
    Object describe() {
        ExperimentSnapshot snapshot = getExperimentSnapshot();
        // For example, "c-1: no snapshot" before the first evaluation.
        return getTargetingId() + ": " + (snapshot == null ? "no snapshot" : snapshot.describe());
    }

    // The running session's heartbeat.
    static final class HeartbeatTask extends TimerTask {
        private final ApptimizeSession session;

        HeartbeatTask(ApptimizeSession session) {
            this.session = session;
        }

        @Override
        public void run() {
            EventSender sender = session.eventSender;
            // Runtime failures are caught because an exception leaving a TimerTask ends the
            // Timer's thread, and every later heartbeat with it.
            try {
                if (sender != null && !session.disabled) {
                    sender.sendHeartbeat();
                }
            } catch (RuntimeException e) {
                Logger.error(TAG, e.toString(), e);
            }
        }
    }
}
