/*
 * Static readers of a laid-out view's position and padding; neither helper changes the view.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONArray;

// Where a view sits in its window, for the view JSON.
class ViewGeometry {
    // what to add to the view's left/top to get its position in the window
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a window x of 120 with getLeft 20 gives an offset x of 100, and 100 + 20
        // restores 120.
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    // the view's padding: left, top, right, bottom
    static JSONArray describe(View view) {
        return new JSONArray().put(view.getPaddingLeft()).put(view.getPaddingTop())
                .put(view.getPaddingRight()).put(view.getPaddingBottom());
    }
}
