/*
 * Drives a metadata refresh end to end under Robolectric and checks what it leaves behind. start()
 * sets up the library, registers a state listener and blocks until the first refresh has reported
 * four state changes, then returns the session's ConfigLoader. Each test then runs
 * ResponseParseTask, UrlRequestTask or a NetworkClient directly against that loader. Results are
 * checked by counting NetworkClient log entries through logged() and by reading the persisted hash
 * through storedHash(). The listener shares states and the heard semaphore with awaitRefresh(), so
 * any step that starts a refresh must be followed by awaitRefresh() before states or logs are
 * asserted.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// The session's refresh through the real NetworkClient and callbacks, a metadata answer parsed into the
// config store, and the requests that fail (the metadata server can't be had: each request stops at a hidden string).
@RunWith(RobolectricTestRunner.class)
public class FetchMetadataTest {
    /**
     * The two state sets the listener is expected to hear; REFRESHING always carries PENDING as
     * well, so the two differ only by the REFRESHING flag.
     */
    private static final EnumSet<StateFlag> PENDING = EnumSet.of(StateFlag.PENDING);
    private static final EnumSet<StateFlag> REFRESHING = EnumSet.of(StateFlag.REFRESHING, StateFlag.PENDING);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended by the listener and read by the asserts; a copy-on-write list keeps each read a
     * consistent snapshot.
     */
    private final List<EnumSet<StateFlag>> states = new CopyOnWriteArrayList<EnumSet<StateFlag>>();
    /**
     * Starts with no permits and gains one per state change, so awaitRefresh can take exactly the
     * four that one refresh produces.
     */
    private final Semaphore heard = new Semaphore(0);

    // Starts the library and waits for the first refresh (setup runs it on the worker pool), whose four state
    // changes the listener hears: the refresh's first step waits for the library's enabled check
    // (Apptimize.isDisabled, on the facade's lock), so the listener is in place before it.
    private ConfigLoader start() throws Exception {
        synchronized (Apptimize.class) {
            Apptimize.setup(app, "key");
            Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
                @Override
                public void onMetadataStateChanged(EnumSet<StateFlag> state) {
                    states.add(state);
                    heard.release();
                }

                @Override
                public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                }
            });
        }
        awaitRefresh();
        // The cast assumes setup installed a ConfigLoader as the session's refresh task; anything
        // else would fail here with a ClassCastException.
        return (ConfigLoader) Apptimize.session.refreshTask;
    }

    // Each refresh sets and clears REFRESHING twice (the stored state's step, then the requests); the
    // listeners hear it on the main thread.
    private void awaitRefresh() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // tryAcquire(4, ...) takes all four permits or none. Each 10 ms miss idles the main looper
        // so queued listener callbacks run and release permits. If only three changes ever arrive,
        // the loop keeps idling until the 10 s deadline and then the assert fails.
        while (!heard.tryAcquire(4, 10, TimeUnit.MILLISECONDS)) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Counts log items under tag whose throwable is an instance of thrown (a null thrown matches
     * any item, with or without a throwable) and whose message contains text; an empty text
     * matches every message. Counts add up over the whole test, so callers take a baseline first
     * and compare against it.
     */
    private static int logged(String tag, Class<?> thrown, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if ((thrown == null || thrown.isInstance(item.throwable)) && item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    private ConfigStore storedHash() {
        // A fresh ConfigStore over the session's config reads what was persisted, not the loader's
        // in-memory store, so it shows whether saveState ran.
        return new ConfigStore(Apptimize.session.config, Apptimize.session);
    }

    @Test
    public void refreshFromSetupEndsInTheConfigRequestsFailure() throws Exception {
        ConfigLoader loader = start();
        // no metadata server address: the config request ends at NetworkClient:114 (new URL(null)) in onFailure
        assertEquals(1, logged(NetworkClient.logTag, MalformedURLException.class, ""));
        // Two REFRESHING/PENDING pairs, in order: the stored-state step, then the requests.
        assertEquals(Arrays.asList(REFRESHING, PENDING, REFRESHING, PENDING), states);
        // The failed request leaves neither a config nor a hash, in memory or on disk.
        assertFalse(loader.configStore.hasConfig());
        assertNull(storedHash().getHash());
    }

    @Test
    public void parsedAnswerIsAppliedAndAnOlderOneForcesARefresh() throws Exception {
        ConfigLoader loader = start();
        // Stands in where ResponseParseTask expects a connection; connect and disconnect do
        // nothing, so no network is touched.
        HttpURLConnection connection = new HttpURLConnection(null) {
            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
        // A single enrollment child; the eventClock of 2 on the answer below is what later answers
        // are compared against.
        JSONObject enrollment = new JSONObject().put(TreeVariable.KIND, Enrollment.KIND_ENROLLMENT).put("id", 7)
                .put("experimentId", 3).put("name", "blue");
        // run() executes synchronously on the test thread, so the asserts that follow see its
        // effect at once.
        new ResponseParseTask(loader, new JSONObject().put("eventClock", 2)
                .put("children", new JSONArray().put(enrollment)), connection, "h2").run();
        assertTrue(loader.configStore.hasConfig());
        assertEquals("h2", loader.configStore.getHash());
        // the answer is first shown to the ConfigCache (applyRemoteSettings): its device lists are read under hidden
        // keys (ConfigCache.java:203, :402), so none names this device and the diagnostic log stays off; the empty
        // disabled list is saved under the hidden preference key that the device id shares (:206)
        assertEquals("[]", DeviceInfoUtils.readStoredId(app, null));
        // Before saveState the hash lives only in the loader's store; afterwards a fresh store
        // reads h2 too.
        loader.saveState();
        assertEquals("h2", storedHash().getHash());

        // an older answer is not applied: a forced refresh (ForceRefreshTask) forgets the URL-list hash
        int failures = logged(NetworkClient.logTag, MalformedURLException.class, "");
        // eventClock 1 is below the applied 2, so the answer is rejected and a forced refresh
        // starts; that refresh fails again at the config request and adds exactly one
        // MalformedURLException entry over the baseline.
        new ResponseParseTask(loader, new JSONObject().put("eventClock", 1), connection, "h1").run();
        // The forced refresh runs asynchronously and reports its own four state changes, which
        // must be consumed before the hash is checked.
        awaitRefresh();
        assertNull(loader.configStore.getHash());
        assertNull(storedHash().getHash());
        assertEquals(failures + 1, logged(NetworkClient.logTag, MalformedURLException.class, ""));
    }

    @Test
    public void failedRequestsCacheNothing() throws Exception {
        ConfigLoader loader = start();
        // The config address parses as a URL (loopback, port 9), so this client gets past URL
        // construction and reaches the connection step.
        NetworkClient client = new NetworkClient(loader.configStore, new Random(),
                new SdkConfig(Apptimize.VERSION, "http://127.0.0.1:9/config"), "key", loader.config, new NetworkStatus(app));
        // with an address, the request opens its connection and stops at NetworkClient:119 (setRequestMethod of a
        // hidden method name): onFailure gets the connection, which fetch hands back
        assertNotNull(client.fetch("key", "user", loader));
        // One metadata URL; its failure is logged with "json object", while the fetch above logs
        // with "config", so the two asserts below tell the requests apart.
        new UrlRequestTask(loader, Arrays.asList("http://127.0.0.1:9/metadata"), client, "h").run();
        assertEquals(1, logged(NetworkClient.logTag, ProtocolException.class, "config"));
        assertEquals(1, logged(NetworkClient.logTag, ProtocolException.class, "json object"));
        // an answer that does not parse (no event clock) is not applied
        new ResponseParseTask(loader, new JSONObject(), null, "h").run();
        assertFalse(loader.configStore.hasConfig());
        assertNull(loader.configStore.getHash());
        // offline, the request is skipped before a connection is opened
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(client.fetch("key", "user", loader));
        assertEquals(2, logged(NetworkClient.logTag, ProtocolException.class, ""));

        // a stored flag file is read under the storage lock, whose file (a hidden name) is the files dir: the
        // lock fails and is reported, the task does not run
        File flag = StorageUtils.getFile(app, "flag");
        // A non-empty file makes the flag exist on disk before createStore is asked to read it.
        new FileWriter(flag).append("x").close();
        // Baseline for the storage-lock report; createStore then returns null, leaves the file in
        // place and adds exactly one report.
        int reports = logged("ErrorReporter", null, "STORAGE_LOCK_FAILED");
        assertNull(StorageUtils.createStore(app, Apptimize.session.config, "flag"));
        assertTrue(flag.exists());
        assertEquals(reports + 1, logged("ErrorReporter", null, "STORAGE_LOCK_FAILED"));
    }
}
