/*
 * Moves style handling onto the tracker's event queue: run submits a StylesCallback wrapping this
 * task, which carries the style version, style list and tracker.
 */
package com.apptimize;

import java.util.List;

class StylesTask extends Task {
    final Integer styleVersion;
    final List styles;
    final ActivityViewTracker tracker;

    StylesTask(ActivityViewTracker activityViewTracker, Integer styleVersion, List preloadStyles) {
        this.tracker = activityViewTracker;
        this.styleVersion = styleVersion;
        this.styles = preloadStyles;
    }

    @Override
    public void run() {
        tracker.eventQueue.execute(new StylesCallback(this));
    }
}
