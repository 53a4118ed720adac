/*
 * Runs as a task that traces under traceLabel and then tells the session's metadata-state
 * listeners that the app was foregrounded, passing willRefreshMetadata. When Counters.counterState
 * is zero every listener is called in order; when it is nonzero the loop returns right after the
 * first listener, and an empty listener list calls nothing.
 */
package com.apptimize;

class ForegroundNotifyTask extends Task {
    private static final String traceLabel = "";
    final ApptimizeSession session;
    final boolean willRefreshMetadata;

    ForegroundNotifyTask(ApptimizeSession apptimizeSession, boolean willRefreshMetadata) {
        this.session = apptimizeSession;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        boolean counting;
        if (Counters.counterState != 0) {
            counting = false;
        } else {
            counting = true;
        }
        Tracing.trace(traceLabel);
        for (Apptimize.MetadataStateChangedListener listener : this.session.metadataStateListeners) {
            listener.onApptimizeForegrounded(this.willRefreshMetadata);
            if (!counting) {
                return;
            }
        }
    }
}
