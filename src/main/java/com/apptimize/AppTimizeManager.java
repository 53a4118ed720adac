/*
 * Coordinates one application's tasks, events and cross-process messages. The constructor installs
 * in-memory storage, a DefaultEventDispatcher and an EmptyMessageHandler, so calls made before
 * init still have something to act on. init(Context) then swaps in file storage and a
 * context-bound dispatcher. It also installs a MessageRouter when this is the service process and
 * a RemoteMessageHandler otherwise, and publishes itself to ApptimizeService. Event calls are
 * forwarded to eventDispatcher, message calls to messageHandler, and tasks run through
 * runWithStorageLock.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppTimizeManager implements TaskCoordinator {

    private static final String logTag = AppTimizeManager.class.getSimpleName();

    /**
     * Set only by init. Until it is true, getMessenger returns null, publishChecksum drops its
     * input and isServiceProcess answers true.
     */
    private boolean initialized = false;
    private boolean paused = false;

    private Storage storage;
    private EventDispatcher eventDispatcher;
    private MessageHandler messageHandler;
    /**
     * Keyed by event name. Adding a second handler under the same name replaces the first, and
     * getHandler returns null for names never added.
     */
    private Map<String, EventHandler> handlers;
    private Context context;
    private ErrorReporter errorReporter;

    public AppTimizeManager(ErrorReporter errorReporter) {
        this.errorReporter = errorReporter;
        storage = new MemoryStorage();
        handlers = new HashMap<String, EventHandler>();
        eventDispatcher = new DefaultEventDispatcher(this);
        messageHandler = new EmptyMessageHandler();
    }

    public void addHandler(String eventName, EventHandler handler) {
        handlers.put(eventName, handler);
    }

    // Sends the batched changes of the handlers.
    @Override
    public void flush() {
        eventDispatcher.flush();
    }

    /**
     * Each task runs while storage is locked. A lock failure is logged and reported instead of
     * thrown, so callers never see the IOException.
     */
    @Override
    public void execute(Task task) {
        runWithStorageLock(task);
    }

    // The library works until it is disabled.
    @Override
    public boolean isEnabled() {
        return !Apptimize.isDisabled();
    }

    // Storage and network work belongs off the main thread: a call there is logged.
    @Override
    public void check() {
        // Only compares loopers. It logs a warning with the stack trace of a fresh Exception but
        // lets the work continue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger.warn(logTag, "storage or network work on the main thread", new Exception());
        }
    }

    public void init(Context context) {
        // Only an Application context is accepted, so the stored context is not tied to an
        // Activity. Any other Context is rejected before any field changes.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException(strings[3]);
        }
        this.context = context;
        // Replaces the in-memory storage from the constructor with file storage under the app's
        // files directory.
        storage = new FileStorage(new File(context.getFilesDir(), strings[2]));
        // This must come before isServiceProcess on the next line. Otherwise isServiceProcess
        // would return true unconditionally and every process would get a MessageRouter.
        initialized = true;
        messageHandler = isServiceProcess() ?
                new MessageRouter(this, context, errorReporter) : new RemoteMessageHandler(context);
        // ApptimizeService reaches the manager through this static field. Calling init again
        // overwrites it with the latest instance.
        ApptimizeService.manager = this;
        eventDispatcher = new AppEventDispatcher(this, context, errorReporter);
        // Runs last, once the file storage and the final message handler are already in place.
        eventDispatcher.initialize();
    }

    public Messenger getMessenger() {
        // Before init the placeholder handler is not consulted and callers get null.
        if (!initialized) {
            return null;
        }
        return messageHandler.getMessenger();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Static, so the answer is computed at most once per process and shared by every manager
     * instance. The first initialized instance to ask decides it.
     */
    private static boolean serviceProcess = false;
    private static boolean serviceChecked = false;

    public boolean isServiceProcess() {
        // Before init there is no context for looking up process names, so the process is treated
        // as the service process.
        if (!initialized) {
            return true;
        }
        if (!serviceChecked) {
            // Compares the process name declared for ApptimizeService with the running process's
            // name. equals is called on the declared name, so that lookup must not return null.
            serviceProcess =
                    DeviceInfoUtils.getServiceProcessName(context, ApptimizeService.class.getName()).equals(DeviceInfoUtils.getCurrentProcessName(context));
            serviceChecked = true;
        }
        return serviceProcess;
    }

    /**
     * Logs and reports when called outside the service process, but does not throw, so the caller
     * carries on.
     */
    public void checkService() {
        if (!isServiceProcess()) {
            Logger.severe(logTag, strings[1], new Exception());
            errorReporter.report(ErrorCode.NOT_SERVICE_PROCESS, new Exception());
        }
    }

    /**
     * unlock sits in finally, so a task that throws still releases the lock. If lock itself fails,
     * the inner try is never entered and unlock is not called. An IOException from locking or
     * unlocking is logged and reported. An unchecked exception from the task propagates after
     * unlocking.
     */
    public void runWithStorageLock(final Task task) {
        try {
            storage.lock();
            try {
                task.run();
            } finally {
                storage.unlock();
            }
        } catch (IOException e) {
            Logger.severe(logTag, strings[0], e);
            errorReporter.report(ErrorCode.STORAGE_LOCK_FAILED, e);
        }
    }

    public static int launchCount;

    public void sendChange(String name, String type, long value, Object[] args) {
        eventDispatcher.sendChange(name, type, value, args);
    }

    public void queueChange(String name, String type, long value, Object[] args) {
        eventDispatcher.queueChange(name, type, value, args);
    }

    void handleMessage(Message message) {
        messageHandler.handleMessage(message);
    }

    public void sendMessage(Message message) {
        messageHandler.sendMessage(message);
    }

    public void publishChecksum(String key, long checksum) {
        // Checksums given before init are dropped rather than passed to the placeholder handler.
        if (initialized) {
            messageHandler.publishChecksum(key, checksum);
        }
    }

    public void submit(Event event) {
        eventDispatcher.submit(event);
    }

    public void start() {
        eventDispatcher.start();
    }

    public void stop() {
        eventDispatcher.stop();
    }

    public int getStatus() {
        return eventDispatcher.getStatus();
    }

    EventHandler getHandler(String name) {
        return handlers.get(name);
    }

    public void pause() {
        // Guarded so the dispatcher is paused at most once. Nothing here clears paused, so later
        // calls do nothing.
        if (!paused) {
            paused = true;
            eventDispatcher.pause();
        }
    }

    /**
     * Messages and the storage file name used above, looked up by fixed index. Reordering entries
     * changes which text each call site gets.
     */
    private final static String[] strings;
    static {
        strings = new String[]{
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }

    // strings are kept XOR-encoded and decoded once when the class loads
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5. Applying the
        // same keys again restores the input, and intern makes equal results share one instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
