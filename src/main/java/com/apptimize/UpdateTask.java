/*
 * Defers a session update: when run, it calls update on the stored ApptimizeSession.
 */
package com.apptimize;

class UpdateTask extends Task {
    final ApptimizeSession apptimizeSession;

    UpdateTask(ApptimizeSession apptimizeSession) {
        this.apptimizeSession = apptimizeSession;
    }

    @Override
    public void run() {
        apptimizeSession.update();
    }
}
