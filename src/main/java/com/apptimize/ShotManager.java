/*
 * Coordinates the editor's screen captures. update schedules at most one SchedulerTask at a time
 * on the scheduler pool, and that path leads through the view dispatcher to processActivity.
 * processActivity rebuilds every root, serializes the activity's views, takes a screenshot, and
 * queues a ScreenshotTask when the hierarchy text equals the last one captured or a
 * SendViewHierarchyTask otherwise. handle, apply, suspend and finish turn capturing on and off,
 * and this object's lock guards the suspended, scheduled and lastHierarchy fields.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Base64;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// The editor's capture session: while the tracker's session has a capture config, view changes lead
// (after the session's delay) to a capture of the current activity, whose view-hierarchy JSON and
// screenshot go to the editor through the EventReporter.
class ShotManager {
    static final String TAG = ShotManager.class.getSimpleName();
    /**
     * The wait used when the session gives no delay.
     */
    private static final long DEFAULT_DELAY_MS = 250;

    private final ActivityViewTracker tracker;
    private final EventReporter reporter;
    private final ScreenCapture capture;
    private final Dispatcher dispatcher;
    // the id of the editor update the next hierarchy shows
    String updateId;
    /**
     * Set by suspend and cleared by handle and apply; while it is set nothing is scheduled or
     * processed, though the config stays.
     */
    private boolean suspended;
    /**
     * True from the moment update schedules a task until processActivity starts, so view changes
     * in between add no further task.
     */
    private boolean scheduled;
    /**
     * Text of the last captured hierarchy, compared by processActivity; null makes the next
     * hierarchy count as changed.
     */
    private String lastHierarchy;

    ShotManager(ActivityViewTracker tracker, EventReporter reporter, ScreenCapture capture, Dispatcher dispatcher) {
        this.tracker = tracker;
        this.reporter = reporter;
        this.capture = capture;
        this.dispatcher = dispatcher;
    }

    private synchronized boolean isCapturing() {
        // Capturing needs both conditions: not suspended and a capture config present. finish
        // clears the config, while suspend only sets the flag.
        return !suspended && tracker.reporter.getCurrentConfig() != null;
    }

    synchronized void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    // the views changed: capture again after the session's delay
    void update() {
        Long delay;
        synchronized (this) {
            // Groups bursts into one capture: ten view changes within the delay lead to a single
            // capture, since the flag stays set until processActivity clears it.
            if (scheduled || !isCapturing()) {
                return;
            }
            scheduled = true;
            delay = tracker.reporter.getDelay();
        }
        // A null delay from the session falls back to 250 ms.
        ThreadPools.scheduler.schedule(new SchedulerTask(this, dispatcher),
                delay != null ? delay : DEFAULT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    // capture now, and send the hierarchy even if it did not change
    void refresh() {
        synchronized (this) {
            // Clearing the last text makes the next capture differ from it, so its hierarchy is
            // sent even when nothing changed.
            lastHierarchy = null;
        }
        if (isCapturing()) {
            // Runs at once on the scheduler pool instead of after the delay, and ignores the
            // scheduled flag.
            ThreadPools.scheduler.execute(new ScheduleEventTask(this, dispatcher));
        }
    }

    // on the view dispatcher: takes the activity's view hierarchy and screenshot and sends them off
    void processActivity(Activity activity) {
        synchronized (this) {
            // Cleared first, before the capturing check, so a later update can schedule again even
            // if this capture is skipped.
            scheduled = false;
        }
        if (!isCapturing()) {
            return;
        }
        // Rebuilding every root first binds the views added since the last pass, so the JSON below
        // includes them.
        for (RootNode root : tracker.getAllViews()) {
            root.rebuild();
        }
        JSONArray hierarchy = tracker.collectViewJson(activity);
        Bitmap shot = capture.capture(ActivityViews.getRootView(activity));
        String text = hierarchy.toString();
        Task send;
        synchronized (this) {
            // The comparison and the update of lastHierarchy happen under one lock, so two
            // captures can't both compare against the same old text.
            send = text.equals(lastHierarchy) ? new ScreenshotTask(this, activity, shot, hierarchy)
                    : new SendViewHierarchyTask(this, hierarchy, activity, shot);
            lastHierarchy = text;
        }
        ThreadUtils.execute(TAG, send);
    }

    static void sendMessage(ShotManager manager, JSONObject message) {
        // With no reporter, the message is dropped without notice.
        if (manager.reporter != null) {
            manager.reporter.sendWrapped(message);
        }
    }

    // sends the screenshot, if one was taken, with the screen's paths and label and the hash of the
    // hierarchy it goes with; the bitmap is recycled unless it is to be kept
    static void handleShot(ShotManager manager, Activity activity, Bitmap shot, JSONArray hierarchy, boolean keep) {
        if (shot == null) {
            return;
        }
        // Encoding must come before recycle, since a recycled bitmap can no longer be read.
        byte[] png = manager.capture.encode(shot);
        if (!keep) {
            shot.recycle();
        }
        JSONObject message = new JSONObject();
        message.put("type", "screenshot");
        message.put("activity", activity.getClass().getName());
        message.put("paths", MapWrapper.toJsonArray(manager.tracker.reporter.getCurrentPaths()));
        message.put("label", manager.tracker.reporter.getLabel());
        // The String hashCode of the hierarchy text is the same for the same JSON, which lets the
        // editor pair this shot with its hierarchy.
        message.put("hierarchyHash", hierarchy.toString().hashCode());
        message.put("image", Base64.encodeToString(png, Base64.NO_WRAP));
        sendMessage(manager, message);
    }

    // the editor asks for snapshots: screenshots on, and a capture now
    void handle(JSONObject request) {
        synchronized (this) {
            suspended = false;
        }
        capture.state.enabled = true;
        // An existing config is kept; the request becomes the config only when none is set.
        if (tracker.reporter.getCurrentConfig() == null) {
            tracker.reporter.setCurrentConfig(request);
        }
        // refresh now finds isCapturing true, since suspended is cleared and a config is set.
        refresh();
    }

    // the editor's capture config
    void apply(JSONObject config) {
        synchronized (this) {
            suspended = false;
        }
        tracker.reporter.setCurrentConfig(config);
    }

    synchronized void suspend() {
        suspended = true;
    }

    void finish() {
        // Screenshots off, cached text and update id cleared, then the config dropped; isCapturing
        // stays false until handle or apply sets a new config.
        capture.state.enabled = false;
        clear();
        tracker.reporter.setCurrentConfig(null);
    }

    synchronized void clear() {
        lastHierarchy = null;
        updateId = null;
    }

    // an image a change needs is not cached: ask the editor for it
    void requestImage(URI uri) {
        JSONObject message = new JSONObject();
        // The editor receives the image's URI in an imageRequest message sent through the
        // reporter.
        message.put("type", "imageRequest");
        message.put("uri", uri.toString());
        sendMessage(this, message);
    }
}
