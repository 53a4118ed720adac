/*
 * Updates the tracker for one object and its root view. The object is first dropped from
 * objectCache. The root is then either bound to the object's view, or the object's paths are
 * reported and the root is updated with null.
 */
package com.apptimize;

import android.view.View;

class FragmentRunTask extends Task {
  final Object FragmentObject;
  final View root;
  final Integer pageAdapterPosition;
  final ActivityViewTracker tracker;

  FragmentRunTask(ActivityViewTracker tracker, Object obj, View root, Integer position) {
    this.tracker = tracker;
    this.FragmentObject = obj;
    this.root = root;
    this.pageAdapterPosition = position;
  }

  @Override
  public void run() {
    tracker.objectCache.remove(FragmentObject);

    Boolean viewAlive = tracker.activityStates.get(FragmentObject);
    // The object view is used when filtering is off, or when activityStates maps the object to
    // true. For example, filterEnabled true with no entry gives null, so control falls through to
    // the report path.
    if (!tracker.filterEnabled || (viewAlive != null && viewAlive.booleanValue())) {
      ActivityViewTracker.updateRoot(tracker, tracker.getOrCreateObjectView(FragmentObject, root, pageAdapterPosition), root);
      // With ActivityViewTracker.debugMode set, both branches run in turn.
      if (!ActivityViewTracker.debugMode) return;
    }
    ActivityViewTracker.reportObjectPaths(tracker, FragmentObject, pageAdapterPosition);
    ActivityViewTracker.updateRoot(tracker, null, root);
  }
}
