package com.apptimize;

import java.util.List;

class StylesTask extends Task {
    final Integer styleVersion;
    final List styles;
    final ActivityViewTracker activityViewTracker;

    StylesTask(ActivityViewTracker activityViewTracker, Integer styleVersion, List preloadStyles) {
        this.activityViewTracker = activityViewTracker;
        this.styleVersion = styleVersion;
        this.styles = preloadStyles;
    }

    @Override
    public void run() {
        activityViewTracker.eventQueue.post(new ApplyStylesTask(this));
    }
}
