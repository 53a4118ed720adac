/*
 * Starts the library against a one-label activity, builds style change items addressed to the
 * label by the path its tracker computes, and hands them to the session. The main looper is idled
 * after every hand-off because the styles reach the views through posted work; the assertions then
 * read the label's text, visibility or background. Other tests copy every described property of a
 * Switch onto a fresh one, preload images through the bitmap loader's disk cache, and read
 * warnings and errors back from ShadowLog.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Visual changes (the styles of the user's enrollments, the editor's data) applied to the views of a
// real activity through the view layer the start makes, and taken back.
@RunWith(RobolectricTestRunner.class)
public class ApplyVisualChangesTest {
    /**
     * Activity whose whole content is one TextView reading "original", so a test can tell a styled
     * label from an untouched one.
     */
    public static class Screen extends Activity {
        TextView label;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            label = new TextView(this);
            label.setText("original");
            setContentView(label);
        }
    }

    /**
     * The session's style sink, cast to the tracker type; the cast throws ClassCastException if
     * setup installs any other StyleSink.
     */
    private ActivityViewTracker tracker;
    private Screen screen;

    @Before
    public void start() {
        // Setup fills Apptimize.session, which the tracker field is read from; the activity is
        // built after it and the looper idled, so work posted while creating it has run before a
        // test acts.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key");
        tracker = (ActivityViewTracker) Apptimize.session.viewStyles;
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        idle();
    }

    /**
     * Runs every task queued on the main looper; Robolectric's paused looper otherwise leaves
     * posted view work pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the change items that set these properties on the label, at the path the tracker describes it by
    private JSONArray itemsForLabel(JSONObject... properties) {
        // The path is the list of rules the tracker's node for the label collects, as JSON, so the
        // items describe the label exactly as the tracker does.
        JSONArray path = MapWrapper.toJsonArray(tracker.dataManager.find(screen.label).collectRules());
        JSONArray descriptors = new JSONArray();
        for (JSONObject property : properties) {
            descriptors.put(property);
        }
        // A single item of the shape EventItem.fromJson reads: descriptors plus path.
        return new JSONArray().put(new JSONObject().put("descriptors", descriptors).put("path", path));
    }

    private static JSONObject property(String name, String type, Object value) {
        // A null value makes JSONObject.put remove the key, so such a descriptor has no value at
        // all.
        return new JSONObject().put("name", name).put("type", type).put("value", value);
    }

    private void applyStyles(JSONArray items) {
        // The session passes the parsed items on to its view layer; nothing shows on the views
        // until idle() runs.
        Apptimize.session.accept(EventItem.fromJson(items));
    }

    @Test
    public void stylesChangeTheViewAndTheirRemovalRestoresIt() {
        // two requests before the dispatcher runs: the latest one sets the styles
        applyStyles(itemsForLabel(property("text", "String", "stale")));
        // Both requests are queued before the looper runs, and only the second text shows, so a
        // later request replaces one still pending.
        applyStyles(itemsForLabel(property("text", "String", "changed")));
        idle();
        assertEquals("changed", screen.label.getText().toString());

        // An empty item list removes every style, and the label gets back the value it had before
        // it was styled.
        applyStyles(new JSONArray());
        idle();
        assertEquals("original", screen.label.getText().toString());
    }

    @Test
    public void missingPropertiesAndValuesAreSkipped() {
        // An unknown property name, a text descriptor left without a value, and a valid
        // visibility: only the last takes effect, and the other two do not stop it.
        applyStyles(itemsForLabel(property("noSuchProperty", "Integer", 1), property("text", "String", null),
                property("visibility", "Integer", View.INVISIBLE)));
        idle();
        assertEquals(View.INVISIBLE, screen.label.getVisibility());
        assertEquals("original", screen.label.getText().toString());
        // The registry has no binding for a name no view property uses.
        assertNull(tracker.dataManager.getPropertyRegistry().findProperty(screen.label, "noSuchProperty"));

        // a path that asks for a property the label lacks does not match it, whatever value it asks for
        JSONArray items = itemsForLabel(property("text", "String", "changed"));
        JSONArray path = items.getJSONObject(0).getJSONArray("path");
        // The last path element describes the label itself; adding a property to it makes the path
        // describe a view the label is not.
        path.getJSONObject(path.length() - 1).put("noSuchProperty", false);
        applyStyles(items);
        idle();
        assertEquals("original", screen.label.getText().toString());
    }

    // PlainBinding.rebuildChildren: a new view gets its styles; one that left the tree gets its original values
    // back, posted to it, so they show once it is attached again
    @Test
    public void viewsLeavingAndJoiningAStyledGroup() {
        applyStyles(itemsForLabel(property("text", "String", "changed")));
        idle();
        ViewGroup content = (ViewGroup) screen.label.getParent();
        content.removeView(screen.label);
        TextView added = new TextView(screen);
        added.setText("added");
        content.addView(added);
        // Each tracked root is rebuilt by hand so the tracker walks the changed tree again: the
        // added view gets the style, the removed label gets its restore posted.
        for (RootNode root : tracker.getAllViews()) {
            root.rebuild();
        }
        idle();
        assertEquals("changed", added.getText().toString());
        // Once attached again, the label runs the posted restore, so after idling its text is back
        // to "original".
        content.addView(screen.label);
        idle();
        assertEquals("original", screen.label.getText().toString());
    }

    @Test
    public void everyDescribedPropertyRoundTripsOntoAnotherView() {
        Switch source = new Switch(screen);
        source.setText("text");
        source.setTextOn("yes");
        source.setTextOff("no");
        source.setTextColor(Color.RED);
        source.setVisibility(View.INVISIBLE);
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // One red pixel makes the bitmap differ from a blank one, so sameAs below compares real
        // content.
        bitmap.setPixel(1, 1, Color.RED);
        source.setBackground(new BitmapDrawable(screen.getResources(), bitmap));
        PropertyRegistry registry = tracker.dataManager.getPropertyRegistry();
        // One JSON descriptor per property, each with a name and a value; a Switch is expected to
        // have at least ten.
        JSONArray properties = registry.describeProperties(source);
        assertTrue(properties.toString(), properties.length() >= 10);

        Switch target = new Switch(screen);
        for (int i = 0; i < properties.length(); i++) {
            JSONObject property = properties.getJSONObject(i);
            // Each value is set on the fresh Switch through the binding found by name, read back
            // and compared with JsonMaps.valuesEqual, so every property survives a set and a get.
            ViewBinding<?, ?, ?> binding = registry.findProperty(target, property.getString("name"));
            binding.setValue(target, property.get("value"));
            assertTrue(property.toString(), JsonMaps.valuesEqual(property.get("value"), binding.getValue(target)));
        }
        assertEquals("yes", target.getTextOn().toString());
        assertEquals(View.INVISIBLE, target.getVisibility());
        // the image went over as a PNG data: URI and was decoded from it
        Bitmap shown = ((BitmapDrawable) target.getBackground()).getBitmap();
        // A different Bitmap object with the same pixels.
        assertNotSame(bitmap, shown);
        assertTrue(shown.sameAs(bitmap));
    }

    @Test
    public void anImageStyleWaitsForItsImage() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        View other = new View(screen);
        other.setBackground(new BitmapDrawable(screen.getResources(), bitmap));
        ViewBinding<?, ?, ?> background = tracker.dataManager.getPropertyRegistry().findProperty(other, "background");
        Object value = background.getValue(other);
        // Pulls the quoted data: URI out of the value's JSON text and turns escaped slashes back
        // into plain ones; the greedy pattern takes the last quoted data: URI if there are
        // several.
        String uri = value.toString().replaceAll(".*\"(data:[^\"]*)\".*", "$1").replace("\\/", "/");
        assertTrue(uri, uri.startsWith("data:image/png;base64,"));

        applyStyles(itemsForLabel(property("background", "bitmap", value)));
        idle();
        // BitmapLoader:228-246 pick the image's source by scheme from the hidden table: none matches, the
        // image stays pending (:253 warns) and the style never applies
        assertNull(screen.label.getBackground());
        // The loader's last warning ends with the URI, so the pending image is logged by its
        // source.
        assertTrue(lastLog("BitmapLoader", android.util.Log.WARN).msg.endsWith(uri));
    }

    // BitmapLoader.preloadFromCache: an image missing from the disk cache is skipped, the next one is loaded
    @Test
    public void cachedImagesLoadPastAMissingOne() throws Exception {
        View other = new View(screen);
        other.setBackground(new BitmapDrawable(screen.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        String value = tracker.dataManager.getPropertyRegistry().findProperty(other, "background").getValue(other).toString();
        // The real background's descriptor serves as a template: its data: URI is swapped for http
        // URIs so the rest of the descriptor keeps the shape the loader reads.
        String dataUri = value.replaceAll(".*\"(data:[^\"]*)\".*", "$1");
        BitmapLoader loader = tracker.bitmapLoader;
        URI cached = new URI("http://images.test/cached.png");
        // The image is written straight into the loader's disk cache under the file name the
        // loader derives from the URI, so nothing has to be downloaded.
        File file = new File(ImageDownloader.getCacheDir(loader.loader.cacheLocation), loader.loader.getCacheFileName(cached));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JSONObject cachedImage = new JSONObject(value.replace(dataUri, cached.toString()));
        // The missing image comes first, so the test shows the loader carrying on past it.
        final List<EventItem> missingThenCached = EventItem.fromJson(itemsForLabel(
                property("background", "bitmap", new JSONObject(value.replace(dataUri, "http://images.test/missing.png"))),
                property("background", "bitmap", cachedImage)));
        final boolean[] called = {false};
        // The node only has to give its items; the task records that preloadFromCache called it.
        loader.preloadFromCache(new ExperimentNode(0) {
            List<EventItem> getItems() { return missingThenCached; }
            JSONObject toJson() { return null; }
        }, new Task() {
            public void run() { called[0] = true; }
        });
        // The flag is read right after the call returns, so the task must have run by then.
        assertTrue(called[0]);
        // isCached holds for items whose only image is in the cache and fails for the pair that
        // includes the missing image.
        assertTrue(loader.isCached(EventItem.fromJson(itemsForLabel(property("background", "bitmap", cachedImage)))));
        assertFalse(loader.isCached(missingThenCached));
    }

    @Test
    public void editorDataStopsAtItsHiddenKey() {
        JSONObject data = new JSONObject().put("changes", itemsForLabel(property("text", "String", "changed")));
        // The editor's data arrives through the tracker's event source, with the change items
        // under "changes".
        tracker.getEventSource().onWysiwygData(data);
        idle();
        // ActivityViewTracker:302 reads the items under a hidden key: JSONException, logged at :306
        assertTrue(lastLog("ActivityViewTracker", android.util.Log.ERROR).throwable instanceof JSONException);
        assertEquals("original", screen.label.getText().toString());
    }

    private static ShadowLog.LogItem lastLog(String tag, int type) {
        // Keeps overwriting found, so the entry returned is the last one of that tag and level;
        // the test fails if there is none.
        ShadowLog.LogItem found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == type) {
                found = item;
            }
        }
        assertNotNull(tag, found);
        return found;
    }
}
