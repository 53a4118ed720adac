/*
 * Passes a captured activity, its bitmap and its view hierarchy JSON to ShotManager.handleShot
 * when run.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ScreenshotTask extends Task {
  final Activity activity;
  final Bitmap shotBitmap;
  final JSONArray viewHierarchy;
  final ShotManager shotManager;

  ScreenshotTask(ShotManager shotManager, Activity activity, Bitmap bitmap, JSONArray jsonArray) {
    this.shotManager = shotManager;
    this.activity = activity;
    this.shotBitmap = bitmap;
    this.viewHierarchy = jsonArray;
  }

  @Override
  public void run() {
    // The last flag is false, the same value SendViewHierarchyTask passes after it sends the
    // hierarchy.
    ShotManager.handleShot(shotManager, activity, shotBitmap, viewHierarchy, false);
  }
}
