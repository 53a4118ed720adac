/*
 * Follows tracked events from the facade to upload. Setup builds the session's EventSender;
 * newSender builds more senders on a MemoryTrackingStore whose buffer the test flushes itself by
 * running PersistTask. pause serves as a barrier, because its task runs on the worker after
 * everything posted before it. The tests check that the user id reaches the worker, which events
 * make the buffer flush and when, that stored events stay until a batch is posted, and that a
 * failing store keeps buffered events.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Events tracked through the facade, buffered by EventBuffer, kept in the tracking store and uploaded.
@RunWith(RobolectricTestRunner.class)
public class TrackEventsTest {
    @Before
    public void start() {
        // Every test starts the library, so the session exists and its sender's network client and
        // dispatcher can be reused.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
    }

    // From the start: the user id reaches the event worker (UserIdentifyTask); a tracked event stops in
    // EventSender, as the AnalyticsManager whose values every event carries failed at the hidden database name.
    @Test
    public void trackAndUserIdFromTheStart() throws Exception {
        EventSender sender = Apptimize.session.eventSender;
        assertNull(Apptimize.session.analytics);

        Apptimize.setCustomerUserId("user-1");
        sender.pause(); // its latch task runs on the worker after the ones posted before it
        // userId is read from the private sender field once pause has made sure UserIdentifyTask
        // ran.
        assertEquals("user-1", ((EventLogWorker) field(sender, "sender")).userId);

        try {
            Apptimize.track("purchase");
            fail();
        } catch (NullPointerException e) {
            // The top frame names setEvents, which pins where the track call stops.
            assertEquals("setEvents", e.getStackTrace()[0].getMethodName());
        }
        sender.pause();
        // Waited with pause so any queued work is done; nothing reached the buffer.
        assertEquals(0, sender.eventBuffer.size());
    }

    // SECONDARY events wait in the buffer for the periodic PersistTask; a PRIMARY one is written at once
    // with them; an empty buffer opens no store; while the library is disabled the tick writes nothing.
    @Test
    public void bufferFlushRules() throws Exception {
        MemoryTrackingStore store = new MemoryTrackingStore();
        EventSender sender = newSender(store);
        PersistTask tick = new PersistTask(Apptimize.session.config, sender.eventBuffer);
        // opened counts store openings; a tick on the empty buffer must leave it unchanged.
        int opened = store.opened;
        tick.run();
        assertEquals(opened, store.opened);

        sender.setSessionId("user-1");
        // After the worker runs this custom event it sits in the buffer: one event there, none in
        // the store.
        sender.sendCustomEvent("purchase", Collections.<String, Object>singletonMap("price", 3));
        sender.pause();
        assertEquals(1, sender.eventBuffer.size());
        assertEquals(0, store.count());

        // The session start writes both events together, the custom one first.
        sender.sendSessionStart();
        sender.pause();
        assertEquals(0, sender.eventBuffer.size());
        List<JSONObject> stored = store.readEvents();
        assertEquals(2, stored.size());
        JSONObject event = stored.get(0);
        assertEquals("custom", event.getString("type"));
        assertEquals("purchase", event.getString("name"));
        assertEquals("user-1", event.getString("userId"));
        assertEquals(3, event.getJSONObject("properties").getInt("price"));
        // The plan value that newSender seeds into the analytics store appears under events in
        // each stored event.
        assertEquals("gold", event.getJSONObject("events").getString("plan"));
        assertEquals(Apptimize.session.config.timestamps().startTime(), event.getLong("startTime"));
        assertTrue(event.has("hlcTimestamp") && event.has("sessionTimestamp"));
        assertEquals(0, event.getJSONArray("experiments").length());
        // Counters.idOf reads the event's id, which must match the store's key, its first key at
        // this point.
        assertEquals(store.events.keySet().iterator().next().longValue(), Counters.idOf(event));
        assertEquals("sessionStart", stored.get(1).getString("type"));

        sender.sendHeartbeat();
        sender.pause();
        // The heartbeat stays buffered until the tick writes it, bringing the store to three.
        tick.run();
        assertEquals(3, store.count());
        assertEquals(0, sender.eventBuffer.size());

        sender.sendHeartbeat();
        sender.pause();
        // Once the library is disabled, the tick leaves the second heartbeat in the buffer.
        Apptimize.disable();
        tick.run();
        assertEquals(1, sender.eventBuffer.size());
    }

    // The pause uploads (UploadTask): the buffer is written and the stored events posted, where the hidden
    // HTTP method stops the request (NetworkClient:119) and they stay; a posted batch (PostEntriesTask) leaves.
    @Test
    public void uploadKeepsEventsUntilPosted() throws Exception {
        MemoryTrackingStore store = new MemoryTrackingStore();
        EventSender sender = newSender(store);
        // A local URL; per the asserts below, the request stops in NetworkClient before any reply.
        sender.uploadUrl = "http://127.0.0.1:9/events";
        sender.sendCustomEvent("purchase", new HashMap<String, Object>());
        sender.pause();
        sender.pause(); // after the first pause's UploadTask
        // The flush wrote the one event and the failed upload kept it, matching the logged count
        // of 1.
        assertEquals(1, store.count());
        assertNotNull(logged(EventSender.TAG, "upload failed; 1 events stay stored"));
        boolean refused = false; // the second pause may already have started another upload
        // Every line of NetworkClient's tag is scanned, since the second pause's upload may have
        // logged as well; one ProtocolException whose message mentions json array is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NetworkClient.logTag)) {
            refused |= item.msg.contains("json array") && item.throwable instanceof ProtocolException;
        }
        assertTrue(refused);

        // openConnection does not connect yet; sendBatch gets the stored events and this
        // connection, and the next pause waits for PostEntriesTask, which removes them.
        HttpURLConnection connection = (HttpURLConnection) new URL(sender.uploadUrl).openConnection();
        sender.sendBatch(store.readEvents(), connection);
        sender.pause();
        assertEquals(0, store.count());
    }

    // The start's store fails at its hidden file name: a flush throws and keeps the events, and the
    // start's periodic PersistTask meets the same failure and runs no more.
    @Test
    public void failingStoreKeepsEvents() throws Exception {
        EventBuffer buffer = Apptimize.session.eventSender.eventBuffer;
        // The event goes into the session's own buffer, whose store is the start's failing one.
        buffer.add(CustomEvent.create().setName("purchase").build("user-1", new HashSet<VariantInfo>()));
        try {
            buffer.flush();
            fail();
        } catch (StringIndexOutOfBoundsException e) {
            // The frame check ties the exception to opening the tracking database, not to the
            // buffer.
            assertTrue(Arrays.toString(e.getStackTrace()).contains("TrackingDatabaseHelper.openDatabase"));
        }
        // The failed flush leaves the event in the buffer.
        assertEquals(1, buffer.size());
        // flushTask is the periodic flush the buffer started; a periodic task that throws
        // completes its future with that exception, so get gives an ExecutionException instead of
        // waiting for further runs.
        try {
            ((ScheduledFuture<?>) field(buffer, "flushTask")).get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof StringIndexOutOfBoundsException);
        }
        assertEquals(1, buffer.size());
    }

    // An EventSender joined as the start joins it, on a store the test holds; the test runs the buffer's ticks.
    private static EventSender newSender(MemoryTrackingStore store) {
        // Reuses the session's config, network client and dispatcher so this sender behaves like
        // the start's, but with its own store and buffer.
        ConfigProvider config = Apptimize.session.config;
        AnalyticsManager analytics = new AnalyticsManager(store, config);
        // Seeds the DEFAULT analytics with plan=gold, which bufferFlushRules then finds in every
        // stored event.
        analytics.store.add(EventKind.DEFAULT, new HashMap<String, Object>(Collections.singletonMap("plan", "gold")));
        EventBuffer buffer = EventBuffer.create(store, config, ThreadPools.scheduler);
        // The buffer's own periodic flush is cancelled, so only the test's explicit PersistTask
        // runs write the buffer.
        buffer.cancelFlush();
        return new EventSender(store, analytics, Apptimize.session.eventSender.networkClient, config, buffer,
                Apptimize.session.eventSender.taskDispatcher);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, so the named
        // field must be declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // The last log line of the tag that holds the text.
    static ShadowLog.LogItem logged(String tag, String text) {
        // Stays null when no line matches; an empty text matches every line and so gives the tag's
        // last one.
        ShadowLog.LogItem found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                found = item;
            }
        }
        return found;
    }
}
