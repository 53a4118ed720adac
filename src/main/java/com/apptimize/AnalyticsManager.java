/*
 * Keeps analytics events in an in-memory EventStore and mirrors each change to an EventHandler,
 * tagged with a checksum of the store's current snapshot. The constructor first gives a
 * SettingsPersister two entry types that refer back to this manager. It then builds the handler
 * from two reflective methods registered under table keys, and finally loads persisted state by
 * calling start. The synchronized methods read and change the store under this object's monitor.
 * Before stop saves and before upload processes, each flushes the coordinator's pending work.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager implements Lifecycle {

    /**
     * Assigned at the very end of the static initializer, after every table slot is filled.
     */
    static final String TAG;

    EventStore store = new EventStore();

    /**
     * Built in the constructor; it stays unset if a reflective lookup throws, because that
     * exception is only logged.
     */
    private EventHandler handler;

    private SettingsPersister persister;
    private ConfigProvider config;
    private static final String[] STRINGS;

    // Decodes the message table.
    static {
        // Fills five slots in order. The first pass takes the default branch and writes slot 0,
        // and each later pass writes the slot chosen by the pass before it. The pass that writes
        // slot 4 publishes the table and the tag.
        String[] strings = new String[5];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with one of five keys, picked by its position
                        // modulo 5, so the key sequence repeats every five characters.
                        switch (pos % 5) {
                            case 0:
                                key = 72;
                                break;
                            case 1:
                                key = 5;
                                break;
                            case 2:
                                key = 67;
                                break;
                            case 3:
                                key = 98;
                                break;
                            default:
                                key = 90;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            STRINGS = strings;
                            TAG = AnalyticsManager.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    public AnalyticsManager(DatabaseProvider storageSrc, ConfigProvider config) {
        // The persister must exist before entries are registered on it and before start loads
        // them.
        persister = new SettingsPersister(this, storageSrc, config);

        this.config = config;

        persister.registerEntry(SettingsPersister.objectSerializer, new AnalyticsEntry(this));
        persister.registerEntry(SettingsPersister.objectSerializer, new GroupAnalyticsEntry(this));

        try {
            // Both keys map to methods declared on this class. build also registers the handler
            // with the coordinator under the builder's default name, which is this class's name.
            handler = new HandlerBuilder(this)
                    .addHandler(STRINGS[3], AnalyticsManager.class.getDeclaredMethod("", EventKind.class, Map.class))
                    .addHandler(STRINGS[2], AnalyticsManager.class.getDeclaredMethod("", EventKind.class))
                    .build(config.getCoordinator());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[4], e);
        }

        // Runs inside the constructor, so persisted entries are loaded before the object is handed
        // out.
        start();
    }

    @Override
    public synchronized void start() {
        persister.load();
    }

    @Override
    public void stop() {
        // Lets queued coordinator work finish before the delayed save is scheduled.
        config.getCoordinator().flush();
        persister.saveDelayed();
    }

    @Override
    public synchronized void upload() {
        config.getCoordinator().flush();
        handler.process(checksum());
    }

    protected synchronized boolean addEvent(EventKind type, Map<String, Object> values) {
        // Copies the caller's map, so later changes by the caller alter neither the stored event
        // nor the recorded arguments.
        HashMap<String, Object> cValues = new HashMap<String, Object>(values);

        boolean added = store.add(type, cValues);
        // Only a successful add is recorded; a rejected add leaves the handler untouched and
        // returns false.
        if (added) {
            handler.record(STRINGS[0], checksum(), new Object[]{type, cValues});
        }

        return added;
    }

    protected synchronized void removeEvent(EventKind type) {
        store.remove(type);
        // Unlike addEvent, a removal is recorded without checking what the store held for that
        // kind.
        handler.record(STRINGS[1], checksum(), new Object[]{type});
    }

    protected synchronized Map<String, Object> getAllEvents() {
        return store.snapshot();
    }

    protected synchronized Map<String, Object> getEventsByGroup() {
        return store.get(EventKind.GROUP);
    }

    protected synchronized Map<String, Object> getEventsByType() {
        return store.get(EventKind.DEFAULT);
    }

    protected synchronized Map<String, Object> getEventsByFilter(EventQuery filter) {
        return store.query(filter);
    }

    protected synchronized Map<String, Object> getEventsOf(EventKind type) {
        return store.get(type);
    }

    protected synchronized Object getEventValue(EventKind type, String name) {
        return store.getValue(type, name);
    }

    /**
     * Not synchronized itself; it hashes a fresh snapshot through CryptoUtils, so a call from
     * inside a synchronized method covers that method's change.
     */
    @Override
    public long checksum() {
        return CryptoUtils.checksum(store.snapshot());
    }
}
