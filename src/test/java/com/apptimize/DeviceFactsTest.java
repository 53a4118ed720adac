/*
 * Starts the library twice in one JVM, clearing between starts the static state a start keeps so
 * that the second start behaves like a new process while the app's preferences stay, and checks
 * the device facts and stored values the session holds. A second test turns on debug logging and
 * the diagnostic log and uses ShadowLog to see whether the log's file could be opened.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The device facts the started session holds, across two starts, and the debug log.
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    @Test
    public void deviceFactsAcrossTwoStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable package info sets the version name and code the start reads.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2";
        info.versionCode = 3;

        // Cleared before the first start too, so statics left by an earlier test in the same JVM
        // do not carry over.
        newProcess();
        Apptimize.setup(app, "key");
        // buildDeviceInfo puts its facts (DeviceInfoUtils.java:341-345) under hidden keys, all "": only the
        // last one, the app's version, remains.
        JSONObject facts = Apptimize.session.getSessionInfo().details;
        assertEquals(1, facts.length());
        assertEquals("1.2", facts.get(facts.keys().next()));
        // The stored device id (:125), the stored version (:158, :163) and the app key the start stores first
        // (:174) share one hidden preference key: the id reads back the app key, and even the first start
        // finds a stored version.
        assertEquals("key", Apptimize.session.getUserId());
        assertFalse(DeviceInfoUtils.isFirstRun(app, null));
        assertTrue(DeviceInfoUtils.hasVersionChanged(app, null));

        newProcess();
        Apptimize.setup(app, "key");
        // The second start reads the same preferences: it is still not a first run, and the id
        // still reads back the key.
        assertFalse(DeviceInfoUtils.isFirstRun(app, null));
        assertEquals("key", Apptimize.session.getUserId());
    }

    @Test
    public void theDebugLogStopsAtItsFileName() {
        Application app = RuntimeEnvironment.getApplication();
        TellListenersTest.declareActivity(app);
        DebugSwitches.debugLogging = true; // a debug build
        try {
            Apptimize.setup(app, "key");
            Apptimize.enableDiagnosticLog(); // this device is enabled for the diagnostic log
            // The session starts and logs its SessionJson, which logDetailed drops: every text contains its
            // hidden filter text (DiagnosticLog.java:180).
            Robolectric.buildActivity(Activity.class).setup();
            // Until a snapshot is made, no open of a file under the files directory has failed.
            assertFalse(openFailed(app));
            // An evaluated snapshot logs its items: DiagnosticLog.writeRecord opens its file under a hidden name
            // (:320), that is the files directory itself; the open fails and is logged, and nothing is written.
            try {
                // A branch with only an event clock, parsed with the session's config, is fetched
                // directly so that a snapshot is made and its items logged.
                Apptimize.session.fetchMetaData(ExperimentBranch.fromJson(new JSONObject("{eventClock:1}"),
                        Apptimize.session.config), null, null, false);
            } catch (NullPointerException stop) { // StateManager's hidden handler, after the snapshot is made
            }
            assertTrue(openFailed(app));
        } finally {
            // Both switches are static, so they are reset even when an assertion fails, leaving
            // later tests unaffected.
            DiagnosticLog.disable();
            DebugSwitches.debugLogging = false;
        }
    }

    private static boolean openFailed(Application app) {
        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DiagnosticLog.tag)) {
            // True once any entry of the log's tag carries a FileNotFoundException whose message
            // starts with the files directory path.
            failed |= item.throwable instanceof FileNotFoundException
                    && item.throwable.getMessage().startsWith(app.getFilesDir().getAbsolutePath());
        }
        return failed;
    }

    // A new process of the same app: what a start keeps in static fields is gone, the app's preferences stay.
    private static void newProcess() throws Exception {
        // With these static fields nulled, the next setup has to fill them again, as in a fresh
        // process.
        Apptimize.session = null;
        clear(PreferenceStore.class, "instance");
        clear(DeviceInfoUtils.class, "firstRun");
        clear(DeviceInfoUtils.class, "versionChanged");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        // Reflection nulls a static field whatever its access; set throws if the field is not
        // static or has a primitive type.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
