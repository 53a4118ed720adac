/*
 * On each activity event, installs a StylesTask's styles into the tracker's session and reapplies
 * them to tracked root views, but only while the session's style version still equals the task's.
 */
package com.apptimize;

import android.app.Activity;

class StylesCallback extends ActivityLifecycleCallback {

	final StylesTask stylesTask;

	StylesCallback(StylesTask stylesTask) {
		this.stylesTask = stylesTask;
	}


	@Override
	public void onActivity(Activity activity) {
		boolean debugging = ActivityViewTracker.debugMode;

		if (!ObjectUtil.areEqual(stylesTask.tracker.sessionInfo.getStyleVersion(), stylesTask.styleVersion)) {
			return;
		}
		stylesTask.tracker.sessionInfo.setStyles(stylesTask.styles);
		for (RootNode rn : stylesTask.tracker.getAllViews()) {
			rn.applyStyles(stylesTask.tracker.sessionInfo);
			// In debug mode only the first root view gets the styles.
			if (debugging) {
				break;
			}
		}
	}
}
