/*
 * Robolectric tests that start the tracker, bring test activities up and then inspect its node
 * trees, current paths and caches. The three activities share one layout built in code:
 * EnabledActivity adds only the explicit-enabling annotation, and FragmentActivity puts a
 * PageFragment into the layout by id. rollOut forces a rollout stage through a static
 * DebugSwitches field before a test calls start, and rollBack resets it after every test. path,
 * last and thrownAt read a bound view's path as JSON and find which method an exception passed
 * through.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The tracker the start builds follows the app's activities (through LifecycleHost), binds their views
// into node trees and captures them for the editor, up to the hidden property key the view JSON reads.
@RunWith(RobolectricTestRunner.class)
public class ViewTrackingTest {
    // A layout built in code: a LinearLayout (id 1) holding a TextView and a Button.
    public static class ViewsActivity extends Activity {
        LinearLayout layout;
        TextView text;
        Button button;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            layout = new LinearLayout(this);
            // FragmentActivity adds its PageFragment into this id, so the page hangs inside this
            // layout.
            layout.setId(1);
            text = new TextView(this);
            button = new Button(this);
            // The order of addView sets the child indexes the path checks expect: text 0, button
            // 1.
            layout.addView(text);
            layout.addView(button);
            setContentView(layout);
        }
    }

    /**
     * Same layout as ViewsActivity; only this annotation differs, and that is what explicit
     * enabling tells apart.
     */
    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends ViewsActivity {
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // A fixed one-child tree, so the text's path in the fragment test comes out at exactly
            // three entries.
            LinearLayout page = new LinearLayout(getActivity());
            page.addView(new TextView(getActivity()));
            return page;
        }
    }

    public static class FragmentActivity extends ViewsActivity {
        final PageFragment fragment = new PageFragment();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // commit only schedules the add on the main looper, so the page exists only once
            // resume has idled it.
            getFragmentManager().beginTransaction().add(1, fragment).commit();
        }
    }

    // The start's rollout samples the stored device id, which reads back the app key (their preference
    // keys are hidden, so one): a key in UUID form lets it reach the forced stage.
    private static ActivityViewTracker start(ApptimizeOptions options) {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "1b4e28ba-2fa1-11d2-883f-0016d3cca427", options);
        // setup leaves the tracker it builds in this static field, which is read back here.
        return Apptimize.viewTracker;
    }

    private static <T extends Activity> T resume(Class<T> type) {
        // setup() runs create, start, postCreate, resume and visible in turn; the idle then runs
        // what those steps posted, such as a fragment commit.
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // the node's path (its root's component first), as the view JSON's path entry has it
    private static JSONArray path(ActivityViewTracker tracker, View view) {
        // For a view the tracker never bound, find gives null and this call throws, so use it only
        // for bound views.
        return MapWrapper.toJsonArray(tracker.dataManager.find(view).collectRules());
    }

    private static JSONObject last(JSONArray path) {
        // The last entry is the one for the view itself; an empty path makes getJSONObject throw.
        return path.getJSONObject(path.length() - 1);
    }

    private static boolean thrownAt(Throwable e, String method) {
        // Any frame of PlainBinding's named method counts, so an exception raised deeper in a call
        // made from that method still matches; overloads are not told apart.
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().equals(PlainBinding.class.getName()) && frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resumedActivityIsBoundIntoANodeTree() {
        ActivityViewTracker tracker = start(new ApptimizeOptions());
        ActivityController<ViewsActivity> controller = Robolectric.buildActivity(ViewsActivity.class).setup();
        ViewsActivity activity = controller.get();

        List<RootNode> roots = tracker.getAllViews();
        assertEquals(1, roots.size());
        RootNode root = roots.get(0);
        // the screen's paths: the activity's component (PageParams keys are hidden: one "" entry)
        assertEquals(root.getPaths(), tracker.reporter.getCurrentPaths());
        assertEquals(ViewsActivity.class.getName(), root.getPaths().get(0).toJson().get(""));

        Set<NodeHost> nodes = new HashSet<NodeHost>();
        // Gathers every node under the decor view's node, so the check below holds at whatever
        // depth the content views sit.
        tracker.dataManager.find(activity.getWindow().getDecorView()).collectInto(nodes);
        ViewNode text = tracker.dataManager.find(activity.text);
        // The text gets a PlainBinding, unlike the fragment's page view, which the fragment test
        // sees as an ObservedBinding.
        assertTrue(text instanceof PlainBinding);
        assertTrue(nodes.containsAll(Arrays.asList(tracker.dataManager.find(activity.layout), text,
                tracker.dataManager.find(activity.button))));

        JSONArray textPath = path(tracker, activity.text);
        JSONArray buttonPath = path(tracker, activity.button);
        assertEquals(ViewsActivity.class.getName(), textPath.getJSONObject(0).get(""));
        assertEquals(TextView.class.getName(), last(textPath).get("class"));
        assertEquals(0, last(textPath).get("index"));
        assertEquals(Button.class.getName(), last(buttonPath).get("class"));
        assertEquals(1, last(buttonPath).get("index"));
        assertEquals(LinearLayout.class.getName(), textPath.getJSONObject(textPath.length() - 2).get("class"));
        assertEquals(textPath.getJSONObject(textPath.length() - 2).toString(),
                buttonPath.getJSONObject(buttonPath.length() - 2).toString());

        // the view JSON stops at the property's hidden name key (PlainBinding.fillValues)
        try {
            tracker.collectViewJson(activity);
            // fail throws an AssertionError, which the JSONException catch lets through, so a view
            // JSON that completes fails the test.
            fail();
        } catch (JSONException e) {
            assertTrue(thrownAt(e, "fillValues"));
        }
        // stopped: its paths are no longer the screen's
        controller.pause().stop();
        assertTrue(tracker.reporter.getCurrentPaths().isEmpty());
    }

    @Test
    public void editorSnapshotRequestCapturesUpToTheHiddenKey() throws Exception {
        ActivityViewTracker tracker = start(new ApptimizeOptions());
        resume(ViewsActivity.class);
        // Taken before the request so the test can show that the failed capture leaves
        // CaptureState.count unchanged.
        int shots = CaptureState.count;
        // Cleared so that only a failure logged for this request can be found under the
        // dispatcher's tag.
        ShadowLog.clear();

        // what EventReporter calls for the editor's snapshot request
        tracker.getEventSource().onRequest(new JSONObject());
        assertNotNull(tracker.reporter.getCurrentConfig());
        Throwable failure = null;
        // At most 500 passes with a 10 ms sleep each, about 5 s plus idling, stopping at the first
        // pass that finds a throwable.
        for (int i = 0; i < 500 && failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Dispatcher.TAG)) {
                // Each log item overwrites failure, so the last one decides; an item with no
                // throwable leaves null and polling goes on.
                failure = item.throwable;
            }
            Thread.sleep(10);
        }
        // the dispatcher ran the capture (processActivity) and logged where the view JSON stops
        assertTrue(failure instanceof JSONException);
        assertTrue(thrownAt(failure, "fillValues"));
        assertEquals(shots, CaptureState.count);

        tracker.getEventSource().onCommand(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(tracker.reporter.getCurrentConfig());
    }

    @Test
    public void withExplicitEnablingOnlyAnnotatedActivitiesAreBound() {
        // Must come before start, which reads the stage.
        rollOut(RolloutStage.ENABLED);
        ActivityViewTracker tracker = start(new ApptimizeOptions().setExplicitEnablingRequired(true));
        ViewsActivity plain = resume(ViewsActivity.class);
        assertTrue(tracker.getAllViews().isEmpty());
        // Unbound, yet the reporter still lists the activity's class as its path, so screens are
        // reported without their views.
        assertNull(tracker.dataManager.find(plain.text));
        assertEquals(ViewsActivity.class.getName(), tracker.reporter.getCurrentPaths().get(0).toJson().get(""));

        // a window shown over it, as the hook layer's ListenerHub reports one: its paths, no nodes
        Popup popup = new Popup(new Object());
        TextView content = new TextView(plain);
        tracker.onViewAttached(popup, content);
        assertNull(tracker.dataManager.find(content));
        // The popup's components from viewCache become the whole current paths list, replacing the
        // activity's entry.
        assertEquals(tracker.viewCache.getComponents(popup), tracker.reporter.getCurrentPaths());
        tracker.onViewDetached(popup);
        // Detaching leaves no paths at all, rather than the activity's again.
        assertTrue(tracker.reporter.getCurrentPaths().isEmpty());

        // a fragment of such an activity: its paths, released when its view goes
        FragmentActivity withPage = resume(FragmentActivity.class);
        assertNull(tracker.objectCache.getNode(withPage.fragment));
        assertEquals(PageFragment.class.getName(), tracker.reporter.getCurrentPaths().get(0).toJson().get(""));
        // commitNow removes the fragment at once, so the check right after already sees its paths
        // released.
        withPage.getFragmentManager().beginTransaction().remove(withPage.fragment).commitNow();
        assertTrue(tracker.reporter.getCurrentPaths().isEmpty());

        EnabledActivity enabled = resume(EnabledActivity.class);
        assertEquals(1, tracker.getAllViews().size());
        assertNotNull(tracker.dataManager.find(enabled.text));
    }

    @Test
    public void fragmentsAndPopupsOfATrackedActivityGetTheirOwnRoots() {
        rollOut(RolloutStage.ENABLED);
        ActivityViewTracker tracker = start(new ApptimizeOptions());
        FragmentActivity activity = resume(FragmentActivity.class);
        View page = activity.fragment.getView();
        // The fragment gets a node here because explicit enabling is off and the stage is ENABLED.
        assertNotNull(tracker.objectCache.getNode(activity.fragment));
        // the page's node, bound first in the activity's tree, now hangs from the fragment's root
        assertTrue(tracker.dataManager.find(page) instanceof ObservedBinding);
        JSONArray textPath = path(tracker, ((ViewGroup) page).getChildAt(0));
        // The path starts at PageFragment, not FragmentActivity, so the text is reached through
        // the fragment's root.
        assertEquals(PageFragment.class.getName(), textPath.getJSONObject(0).get(""));
        assertEquals(3, textPath.length());

        Object window = new Object();
        TextView content = new TextView(activity);
        tracker.onViewAttached(new Popup(window), content);
        assertEquals(Arrays.asList(window), tracker.getViewObjects());
        // Three roots: the activity's, the fragment's and the popup's; two remain once the popup
        // is detached.
        assertEquals(3, tracker.getAllViews().size());
        // The one current path is the first rule of the content's path, which is the popup's
        // component.
        assertEquals(tracker.reporter.getCurrentPaths(), tracker.dataManager.find(content).collectRules().subList(0, 1));
        assertEquals(TextView.class.getName(), last(path(tracker, content)).get("class"));
        // A fresh Popup around the same window object is enough to detach it.
        tracker.onViewDetached(new Popup(window));
        assertTrue(tracker.reporter.getCurrentPaths().isEmpty());
        assertTrue(tracker.getViewObjects().isEmpty());
        assertEquals(2, tracker.getAllViews().size());
    }

    // the stage the rollout flag forces (fragments are followed only in an active one), as the start reads it
    private static void rollOut(RolloutStage stage) {
        DebugSwitches.forcedRolloutStage = stage;
        // A fresh random id on each call; the policy asks for a fixed rollout value and no
        // time-interval rollout.
        Rollout.initialize(RuntimeEnvironment.getApplication(), UUID.randomUUID().toString(), new SamplingPolicy() {
            public boolean useFixedRolloutValue() {
                return true;
            }

            public boolean useTimeIntervalRollout() {
                return false;
            }
        });
    }

    @After
    public void rollBack() {
        // Runs after every test, even those that never rolled out, so the static stage starts each
        // test at NONE.
        rollOut(RolloutStage.NONE);
    }
}
