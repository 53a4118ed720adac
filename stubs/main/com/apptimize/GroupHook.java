/*
 * The constructor ignores its config and keeps nothing.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

// Stand-in for the device's hook runtime: hooks view groups whose children are bound by position
// (ViewGroupTargets). Without the runtime no group can be hooked, so canHook and handles (which must
// agree: ViewTracker picks ViewGroupTargets by handles, whose constructor requires canHook) say no.
class GroupHook {
    GroupHook(ConfigProvider config) {
    }

    static boolean canHook(ViewGroup group) {
        return false;
    }

    static boolean handles(View view) {
        return view instanceof ViewGroup && canHook((ViewGroup) view);
    }
}
