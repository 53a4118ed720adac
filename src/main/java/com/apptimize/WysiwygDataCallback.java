/*
 * When run for an activity, passes the stored JSON data to the listener's tracker, which applies
 * it to that activity.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataCallback extends ActivityLifecycleCallback {
    final JSONObject wysiwygData;
    final SessionListener outer;

    WysiwygDataCallback(SessionListener listener, JSONObject data) {
        super();
        outer = listener;
        wysiwygData = data;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.tracker.applyWysiwygData(activity, wysiwygData);
    }
}
