/*
 * Drives the example app under Robolectric from one JUnit method. It registers the example's
 * package version and activity with the shadow package manager, then takes ExampleActivity through
 * create, start, resume and pause. After each step it prints the library's static state. Between
 * steps, settle() waits for the worker pool and BACKGROUND and then drains the main looper, so
 * listener output appears before the next print.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.apptimize.example.ExampleActivity;
import com.apptimize.example.ExampleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// The README's start: Robolectric runs the example app (example/com/apptimize/example), takes its activity,
// which starts the library, through create, resume and pause, and prints what the library's parts report.
// Not a test of the suite (its name does not end in Test).
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleApp {
    /**
     * Robolectric's runner still runs this as a test method when the class is run directly.
     */
    @Test
    public void run() throws Exception {
        // Robolectric reads no app manifest: the example's version and activity are declared as its manifest would.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        ActivityInfo declared = new ActivityInfo();
        declared.name = ExampleActivity.class.getName();
        declared.packageName = declared.processName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(declared);

        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create();
        System.out.println("ExampleActivity created: it called Apptimize.setup(app, \"example-app-key\")");
        // These reads assume setup finished in onCreate; if it had not, manager and session would
        // be null and these lines would throw.
        System.out.println("  manager initialized: " + Apptimize.manager.isInitialized());
        System.out.println("  lifecycle host registered: " + (Apptimize.lifecycleHost != null));
        System.out.println("  session user id: " + Apptimize.session.getUserId());
        System.out.println("  device info: " + Apptimize.session.getSessionInfo().details);
        activity.start().resume();
        System.out.println("ExampleActivity resumed");
        settle();
        activity.pause();
        System.out.println("ExampleActivity paused");
        settle();
        ExperimentSnapshot snapshot = Apptimize.session.getExperimentSnapshot();
        // A null snapshot is printed as none, so describe() is never called on it.
        System.out.println("  experiment snapshot: " + (snapshot == null ? "none (no metadata was fetched)" : snapshot.describe()));
    }

    // Lets the metadata refresh (on the worker pool) end and the posted listener calls run.
    private static void settle() throws Exception {
        // The 5000 ms cap ends the wait even if the pool never goes idle; the run then goes on
        // without an error.
        long until = System.currentTimeMillis() + 5000;
        while ((ThreadPools.workerPool.getActiveCount() > 0 || !ThreadPools.workerPool.getQueue().isEmpty())
                && System.currentTimeMillis() < until) {
            Thread.sleep(10);
        }
        // Blocks until an empty task has run on BACKGROUND, so work already handed to it has been
        // started before the looper is drained.
        ThreadPools.BACKGROUND.submit(new Runnable() {
            public void run() {
            }
        }).get();
        // Runs the messages posted to the main looper, where the listener calls land; it comes
        // last so posts from the finished pool work are included.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
