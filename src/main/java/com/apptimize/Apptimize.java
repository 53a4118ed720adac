/*
 * Holds the library's state in static fields and wires it together in setup, which runs under the
 * class lock and publishes session last. Every public call then goes through started(), which
 * refuses work with a warning until session exists. Parts are built in dependency order: config
 * and preferences, the two databases, the session with its StateManager, then analytics, network
 * and sending, the editor, lifecycle, hooks, rollout and views, ending with the first refresh. A
 * RuntimeException from the manager's init or the AnalyticsManager constructor is reported and the
 * start continues.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

// The library's public entry: the app starts it with its Context and app key (setup), hands in its
// listeners, tracks events and names its user. The parts it makes are joined here.
public class Apptimize {
    /**
     * Log tag, also passed to isBlocked.
     */
    private static final String TAG = Apptimize.class.getSimpleName();
    // The library's version, sent with its requests.
    static final String VERSION = "1.0";

    // Loop-cut flags read by other parts; 0 lets their loops run in full.
    static int p;
    static int debugFlag;
    // The app's options and their log level, which filters the library's verbose records.
    static ApptimizeOptions appOptions;
    static ApptimizeOptions.LogLevel logLevel;
    // The name of the variation that ran in each experiment, by experiment name.
    static final Map<String, String> variationMethodsByExperiment =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Non-null once setup has finished; started() and isDisabled test it, and its config's context
     * tells a repeated setup apart.
     */
    static ApptimizeSession session;
    static AppTimizeManager manager;
    /**
     * Stays null when LifecycleHost.get returns null, and then no activity callbacks reach the
     * LifecycleTracker.
     */
    static LifecycleHost lifecycleHost;
    // The visual editor's connection (null without an editor address), the view layer's executor and
    // the tracker of the activities' views.
    static EventReporter eventReporter;
    static Dispatcher viewDispatcher;
    static ActivityViewTracker viewTracker;

    // Told when the user is enrolled in a test or leaves one (and why).
    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    // Told when an experiment runs for the user: its name, the variant's name, and whether it is its first run.
    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    // Told when a test runs for the user.
    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    // Told when new metadata has been evaluated for the user.
    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    // Told of the state of the metadata (StateFlag values) and when the app comes to the foreground.
    public interface MetadataStateChangedListener {
        void onMetadataStateChanged(EnumSet<StateFlag> state);

        void onApptimizeForegrounded(boolean willRefreshMetadata);
    }

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED, EXPERIMENT_STOPPED, VARIANT_CHANGED, OTHER
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    /**
     * Uses default ApptimizeOptions: Info logging, persistence on and no editor address.
     */
    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    // Starts the library once per application: the process manager, the environment and preferences, the
    // session with its state manager, stores and event sender, the editor connection, the hook layer, the
    // activity lifecycle host and the view layer; then the first refresh of the metadata.
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        Context app = context.getApplicationContext();
        // The application context is compared by reference, so any Context of the same app returns
        // early here, while a different application context rebuilds everything.
        if (session != null && session.config.context == app) {
            Logger.warn(TAG, "setup was already called");
            return;
        }
        // Options and log level are stored first because later steps, such as the editor
        // connection's verbose check, read them.
        appOptions = options;
        logLevel = options.getLogLevel();
        ErrorReporter errors = new ErrorReporter(options.getEventReportingCallback());
        manager = new AppTimizeManager(errors);
        try {
            // Only RuntimeException is caught; the manager object is kept either way.
            manager.init(app);
        } catch (RuntimeException e) {
            // A step that fails is reported, and the start goes on without what it would have made.
            errors.report(ErrorCode.START_FAILURE, e);
        }
        // One clock is shared by the ConfigProvider and the StateManager.
        SyncedClock clock = new SyncedClock();
        ConfigProvider config = new ConfigProvider(app, appKey, options, errors, manager, Environment.DEFAULT, clock);
        PreferenceStore.init(config);
        DeviceInfoUtils.storeKey(app, appKey);
        ConfigCache configCache = new ConfigCache(app, config, DeviceInfoUtils.hasExternalActivities(app),
                DeviceInfoUtils.isDebuggable(app, config));
        configCache.sendPending(config);

        // Both databases use the shared worker pool; DEFAULT feeds the StateManager, analytics and
        // event sender, while ALTERNATE goes only to the StateManager.
        DatabaseProvider database = TrackingDatabaseHelper.getInstance(app, Environment.DEFAULT, ThreadPools.workerPool);
        DatabaseProvider cacheDatabase = TrackingDatabaseHelper.getInstance(app, Environment.ALTERNATE, ThreadPools.workerPool);
        ApptimizeSession newSession = new ApptimizeSession(config, options.isExplicitEnablingRequired());
        // Linked before the StateManager and network parts are built from config.
        config.session = newSession;
        // The view layer's executor, and the image loader that readies the images of new metadata before it applies.
        viewDispatcher = new Dispatcher();
        // The same loader is the only entry of the StateManager's Source list and is also handed
        // to the view tracker.
        BitmapLoader bitmapLoader = new BitmapLoader(app, viewDispatcher, ThreadPools.workerPool, new NetworkStatus(app), config);
        // The state manager's walk buckets the user by the device's stable id and the app's id for the user (none
        // yet; ExperimentConfig.computeBucket); its ExperimentStates carry the app key.
        StateManager stateManager = new StateManager(new EnrollmentEvents(database, config, false), database,
                cacheDatabase, new ArrayList<Source>(Collections.singletonList(bitmapLoader)), newSession, newSession,
                new Sampler(), newSession.getUserId(), newSession.getCustomerUserId(), appKey, config, clock);
        // The session both listens to the StateManager and holds it.
        stateManager.addListener(newSession);
        newSession.stateManager = stateManager;
        try {
            // If the constructor throws, analytics stays null and the EventSender below receives
            // null.
            newSession.analytics = new AnalyticsManager(database, config);
        } catch (RuntimeException e) {
            errors.report(ErrorCode.START_FAILURE, e);
        }
        NetworkClient client = new NetworkClient(new ConfigStore(config, newSession), new Random(),
                new SdkConfig(VERSION, null), appKey, config, new NetworkStatus(app));
        ConfigLoader loader = new ConfigLoader(config, client, newSession);
        // Config responses go to configCache.
        loader.responseHandler = configCache;
        newSession.refreshTask = loader;
        newSession.eventSender = new EventSender(database, newSession.analytics, client, config,
                EventBuffer.create(database, config, ThreadPools.scheduler), new TaskDispatcher(Executors.newSingleThreadExecutor()));
        // Published only now; since setup and started() share the class lock, public calls from
        // other threads wait until setup returns.
        session = newSession;

        // The visual editor's connection: it connects while the app logs verbosely (as verbose records are let through).
        eventReporter = options.getEditorUrl() == null ? null : new EventReporter(appKey, newSession.getUserId(),
                DeviceInfoUtils.getDeviceName(options, newSession.getUserId()), options.getEditorUrl(),
                SocketConnection.FACTORY, newSession, viewDispatcher, config, newSession.disabled,
                !appOptions.isBlocked(ApptimizeOptions.LogLevel.Verbose, logLevel, TAG), false);
        if (eventReporter != null) {
            eventReporter.start();
            // The reporter is started before it listens to the event sender.
            eventReporter.listenTo(newSession.eventSender);
        }

        LifecycleTracker tracker = new LifecycleTracker();
        // Activity events reach the ActivityLifecycleListener only through
        // GuardedLifecycleListener, which also holds configCache.
        tracker.addListener(new GuardedLifecycleListener(configCache, new ActivityLifecycleListener(newSession)));
        // The Watchdog is not stored; it receives the config and the tracker.
        new Watchdog(config, tracker);
        // The hook layer, which LifecycleHost asks whether it can hook.
        HookManager.enable();
        if (HookManager.needsInitialization()) {
            HookManager.initialize(app, config, false, appKey, newSession.getUserId());
        }
        // Assigned before the view tracker is built, which receives it even when it is null.
        lifecycleHost = LifecycleHost.get(app);
        if (lifecycleHost != null) {
            lifecycleHost.addListener(tracker);
        }
        // The rollout stage of this device, which the view tracker reads; then the tracker of the activities' views,
        // which the styles of the user's enrollments go to.
        Rollout.initialize(app, newSession.getUserId(), options);
        viewTracker = new ActivityViewTracker(app.getClassLoader(), lifecycleHost, eventReporter, config, new TrackingSession(),
                viewDispatcher, bitmapLoader, options.isExplicitEnablingRequired());
        newSession.viewStyles = viewTracker;
        DiagnosticLog.init(config, app, newSession, viewTracker);
        // The first refresh comes last, after every part it may reach is in place.
        newSession.refresh();
    }

    /**
     * Before setup, this and the other listener calls below only log a warning, and the listener
     * is dropped.
     */
    public static void addOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        if (started()) {
            session.enrollmentListeners.add(listener);
        }
    }

    public static void addOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        if (started()) {
            session.processedListeners.add(listener);
        }
    }

    public static void addMetadataStateChangedListener(MetadataStateChangedListener listener) {
        if (started()) {
            session.metadataStateListeners.add(listener);
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        if (started()) {
            // Setting replaces any earlier experiment-run listener, while the add methods above
            // keep adding.
            session.experimentRunListener = listener;
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        if (started()) {
            session.testRunListener = listener;
        }
    }

    // Tracks an event of the app's own.
    public static void track(String eventName) {
        if (started()) {
            // The event is tracked with null as its second argument.
            session.trackEvent(eventName, null);
        }
    }

    // Names the app's user (null: none); the experiments are evaluated again for it.
    public static void setCustomerUserId(String customerUserId) {
        if (started()) {
            session.setCustomerUserId(customerUserId);
        }
    }

    // Turns the library off in this process. The editor connection is told first: it closes only while the
    // library is still enabled (CloseTask).
    public static synchronized void disable() {
        if (eventReporter != null) {
            eventReporter.setDisabled(true);
        }
        // Before setup both fields are null, and the call does nothing.
        if (session != null) {
            session.disable();
        }
    }

    // A notice for the app's developer (the library cannot work as set up).
    static void warnDeveloper(String message) {
        Logger.warn(TAG, message);
    }

    // This device was enabled for the library's diagnostic log.
    static void enableDiagnosticLog() {
        DiagnosticLog.enable();
    }

    static synchronized boolean isDisabled() {
        // Reports false before setup.
        return session != null && session.disabled;
    }

    private static synchronized boolean started() {
        if (session == null) {
            // Every refused call logs this warning.
            Logger.warn(TAG, "setup was not called");
            return false;
        }
        return true;
    }
}
