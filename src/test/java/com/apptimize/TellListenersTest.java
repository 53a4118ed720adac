/*
 * Registers app listeners through the facade, then drives the session's refresh, a user-id change,
 * forced experiment evaluations and activity callbacks, and reads back what each listener heard.
 * Each listener appends a line through hear, which also records in offMain whether it ran off the
 * main looper. take drains and sorts those lines, since separate background tasks may post them in
 * any order. After every step, settle runs the background executor and idles the main looper so
 * posted calls land before the asserts. The second test checks the unenrollment reason that each
 * change in a series of evaluations gives.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The app's listeners, handed in through the facade, are told by the library's own code on the main thread.
@RunWith(RobolectricTestRunner.class)
public class TellListenersTest {
    /**
     * Calls heard so far, in arrival order until take sorts and clears them.
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Set once any listener runs off the main looper and never reset, so a single such call fails
     * the final check.
     */
    private boolean offMain;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        declareActivity(app);
        // The map is static and outlives a test, so it is cleared before setup to keep an earlier
        // e1 entry out of the check below.
        Apptimize.variationMethodsByExperiment.clear();
        // Verbose: the runs of variations are recorded (VariationMethodRecorderTask).
        Apptimize.setup(app, "key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.Verbose));
        // Shared by both tests; its lines carry the variant name and either the user id or the
        // reason.
        Apptimize.addOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                hear("enrolled " + info.getEnrolledVariantName() + " of " + info.getUserId());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                hear("unenrolled " + info.getEnrolledVariantName() + " " + reason);
            }
        });
    }

    // Robolectric reads no app manifest: the activity is declared in the app's process, as a manifest would, so
    // the app is single-process and ConfigCache takes its no-cache path, where GuardedLifecycleListener passes
    // the activities' callbacks on to the session.
    static void declareActivity(Application app) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = Activity.class.getName();
        // A process name equal to the package name places the activity in the app's own process.
        activity.packageName = activity.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
    }

    @Test
    public void listenersHearTheSession() throws Exception {
        Apptimize.setOnExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String experimentName, String variantName, boolean firstRun) {
                hear("ran " + experimentName + " " + variantName + " " + firstRun);
            }
        });
        Apptimize.setOnTestRunListener(new Apptimize.OnTestRunListener() {
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun isFirstTestRun) {
                hear("test " + info.getTestName() + " " + isFirstTestRun);
            }
        });
        final List<EnumSet<StateFlag>> states = new ArrayList<EnumSet<StateFlag>>();
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            public void onMetadataStateChanged(EnumSet<StateFlag> state) {
                states.add(state);
                // Checked here as well because this method does not go through hear.
                offMain |= Looper.myLooper() != Looper.getMainLooper();
            }

            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                hear("foregrounded " + willRefreshMetadata);
            }
        });
        Apptimize.addOnExperimentsProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                hear("processed");
            }
        });
        Apptimize.session.addListener(new SessionChangeListener() {
            public void onChanged() {
                hear("changed");
            }
        });

        // The loader's refresh: its metadata state goes from refreshing to not (no metadata can be fetched here).
        ((ConfigLoader) Apptimize.session.refreshTask).run();
        long until = System.currentTimeMillis() + 5000;
        // Polls every 10 ms until no worker task is active or queued or the deadline passes; a
        // timeout falls through to the asserts.
        while ((ThreadPools.workerPool.getActiveCount() > 0 || !ThreadPools.workerPool.getQueue().isEmpty())
                && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        settle();
        // The first state carries REFRESHING and the last does not, so the refresh both began and
        // ended.
        assertTrue(states.get(0).contains(StateFlag.REFRESHING));
        assertFalse(states.get(states.size() - 1).contains(StateFlag.REFRESHING));

        // A new user id is evaluated (no metadata yet): the session's change listeners are told.
        Apptimize.setCustomerUserId("customer");
        settle();
        assertEquals(Arrays.asList("changed"), take());

        // Forcing variant 11 enrolls the user in e1 as v11, under the customer id set above.
        evaluate(1, enrollment(11), 11L);
        assertEquals(Arrays.asList("enrolled v11 of customer"), take());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        settle();
        // The sorted order, not the arrival order: these calls come from separate tasks. This
        // first run of e1 reports true and YES.
        assertEquals(Arrays.asList("foregrounded false", "ran e1 v11 true", "test e1 YES"), take());
        // Recorded because setup turned on verbose logging.
        assertEquals("v11", Apptimize.variationMethodsByExperiment.get("e1"));
        // Pausing and resuming the same activity runs e1 again, now reported as not first: false
        // and NO.
        activity.pause().resume();
        settle();
        assertEquals(Arrays.asList("ran e1 v11 false", "test e1 NO"), take());
        assertFalse(offMain);
    }

    @Test
    public void unenrolledWithTheReasonOfEachChange() throws Exception {
        EvaluateExperimentsTest.settle(); // the first refresh (nothing is fetched here) ends first
        // Clock 1 enrolls v11; clock 2 forces v12 of the same experiment, heard as unenrolled
        // VARIANT_CHANGED, then enrolled v12.
        evaluate(1, enrollment(11), 11L);
        evaluate(2, enrollment(12), 12L); // the user is moved to another variant
        evaluate(3, enrollment(12)); // the experiment runs, the user is in none of its variants (no bucket here)
        // Clock 3 left the user in no variant, so v12 counts as a fresh enrollment.
        evaluate(4, enrollment(12), 12L);
        evaluate(5, ""); // the experiment is gone
        evaluate(6, enrollment(11), 11L);
        // a variable group under the experiment's key sets its winner for everyone
        evaluate(7, "{kind:variableGroup,id:5,key:g1,variables:[{name:color,value:red}]}");
        // Compared unsorted: each evaluate settles before the next, so the order follows
        // eventClock 1 to 7. The user id reads "key" because this test sets no customer id.
        assertEquals(Arrays.asList("enrolled v11 of key", "unenrolled v11 VARIANT_CHANGED", "enrolled v12 of key",
                "unenrolled v12 OTHER", "enrolled v12 of key", "unenrolled v12 EXPERIMENT_STOPPED",
                "enrolled v11 of key", "unenrolled v11 EXPERIMENT_WINNER_SELECTED"), heard);
        assertFalse(offMain);
    }

    /**
     * One enrollment child of experiment 1, named e1, in group g1; id, name and variant all derive
     * from id, e.g. 11 gives n11 and v11.
     */
    private static String enrollment(long id) {
        return "{kind:enrollment,id:" + id + ",experimentId:1,name:n" + id + ",experimentName:e1,variantName:v" + id
                + ",groupKey:g1}";
    }

    // EvaluateExperimentsTest's path, with the given variants forced (the walk gives no bucket here): StateManager
    // caches the new snapshot and posts its change (PostChangeTask), then stops at its handler, whose method names
    // are hidden (eventHandler null, StateManager.java:386): the results (experiments processed) are not posted.
    private void evaluate(int eventClock, String children, Long... forced) throws Exception {
        // Wraps the children in a snapshot with the given eventClock and passes the forced variant
        // ids on; the settle afterwards lets the posted listener calls arrive.
        EvaluateExperimentsTest.evaluate(Apptimize.session, "{eventClock:" + eventClock + ",children:[" + children + "]}",
                forced);
        settle();
    }

    // The changes are told on the background executor, whose tasks post the app's calls to the main thread.
    private static void settle() throws Exception {
        // Three rounds: each waits up to 5 s for a no-op sent to the background executor, then
        // runs what the main looper holds, so calls posted during one round are delivered by a
        // later one.
        for (int i = 0; i < 3; i++) {
            ThreadPools.BACKGROUND.submit(new Runnable() {
                public void run() {
                }
            }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void hear(String call) {
        heard.add(call);
        offMain |= Looper.myLooper() != Looper.getMainLooper();
    }

    private List<String> take() {
        // Copies, then clears heard, and sorts the copy so the asserts do not depend on which task
        // posted first.
        List<String> calls = new ArrayList<String>(heard);
        heard.clear();
        Collections.sort(calls);
        return calls;
    }
}
