/*
 * Turns the child views currently attached to an AdapterView into child nodes through the
 * ViewTracker, and reports a clickable trait for views that accept clicks. The view is held
 * weakly, so the binding does not keep it reachable; once it is collected, collectChildren yields
 * an empty list. Each bound child is given its adapter position, not its index among the children.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AdapterViewTargets extends PlainBinding {
    private final WeakReference<AdapterView>  adapterViewRef;

    public AdapterViewTargets(AdapterView view, NodeHost parent, Integer position, ViewTracker elementFactory) {
        super(view, parent, position, elementFactory);
        this.elementFactory = elementFactory;
        adapterViewRef = new WeakReference<AdapterView>(view);

    }

    @Override
    protected List<ViewNode> collectChildren() {
        final boolean debug = ViewTracker.debugMode;
        List<ViewNode> result = new ArrayList<ViewNode>();

        AdapterView view = adapterViewRef.get();
        if (view == null) {
            return result;
        }

        // Only attached children are visited, so an empty or detached AdapterView gives count 0
        // and an empty result.
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            // Only children accepted by the tracker are bound, unless the debug flag is set
            if (elementFactory.isNotOfType(view.getChildAt(i)) || debug) {
                View item = view.getChildAt(i);
                // getPositionForView maps the child to its adapter data position, so a child at
                // index 0 of a list scrolled to item 12 is bound with position 12.
                result.add(elementFactory.bindView(item, this, view.getPositionForView(item)));
            }

            // In debug mode the loop stops after index 0, so with 3 children only the first is
            // bound, whatever the filter says.
            if (debug) {
                break;
            }
        }

        return result;
    }

    /**
     * Set once in the constructor; filters and binds every child in collectChildren.
     */
    private final ViewTracker elementFactory;

    @Override
    protected JSONArray getTraits(View view) {
        // A view that is not clickable gets an empty array, not null.
        final JSONArray traits = new JSONArray();

        if (view.isClickable()) {
            traits.put(clickableEntry);
        }

        return traits;
    }



    /**
     * Assigned once by the static initializer below, then shared by every instance.
     */
    private static final String clickableEntry;

    // XOR-decodes the stored string with a five-value repeating key
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        clickableEntry = new String(chars).intern();
    }
}
