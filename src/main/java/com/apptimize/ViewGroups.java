/*
 * A single static reader; getChildCount counts direct children only, not deeper descendants.
 */
package com.apptimize;

import android.view.ViewGroup;

// What the view JSON says of a view group beyond its child nodes.
class ViewGroups {
    // the number of children the group has, tracked or not
    static int describe(ViewGroup group) {
        return group.getChildCount();
    }
}
