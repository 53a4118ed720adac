/*
 * Starts the library on Robolectric's application and checks the result. The manager is
 * initialized, the preference store and state manager exist, and a NullPointerException from the
 * process lookup is logged without ending the start. The host's LifecycleTracker leaves the
 * background once an activity is set up. A second test checks that init accepts only an
 * Application.
 */
package com.apptimize;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The start makes the real parts and joins them to the application.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void setupInitializesTheManagerAndRegistersTheLifecycleHost() {
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key");

        assertTrue(Apptimize.manager.isInitialized());
        assertNotNull(PreferenceStore.getInstance());
        assertNotNull(Apptimize.session.stateManager);
        // The service-process check stops at DeviceInfoUtils.getCurrentProcessName (a hidden system service
        // name gives no ActivityManager): reported, and the start goes on.
        boolean reported = false;
        // Any one matching log line is enough, so the flag is or-ed over every ErrorReporter
        // entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
            reported |= item.msg.startsWith("START_FAILURE: java.lang.NullPointerException")
                    && item.msg.contains("getRunningAppProcesses");
        }
        assertTrue(reported);

        // The host's callbacks are registered with the application: its activities reach the session's tracker.
        LifecycleTracker tracker = null;
        // The last LifecycleTracker among the host's listeners is kept.
        for (ActivityListener listener : Apptimize.lifecycleHost.listeners) {
            if (listener instanceof LifecycleTracker) {
                tracker = (LifecycleTracker) listener;
            }
        }
        assertTrue(tracker.isInBackground());
        // setup drives the activity through create, start and resume; those callbacks reach the
        // tracker through the registered host.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(tracker.isInBackground());
    }

    @Test(expected = IllegalArgumentException.class)
    public void initRejectsAContextThatIsNotAnApplication() {
        // A base Context is not an Application, so init must throw IllegalArgumentException.
        new AppTimizeManager(new ErrorReporter(null)).init(RuntimeEnvironment.getApplication().getBaseContext());
    }
}
