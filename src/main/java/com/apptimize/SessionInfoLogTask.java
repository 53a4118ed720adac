/*
 * Calls DiagnosticLog.sendSessionInfo on the timer's thread each time the timer fires.
 */
package com.apptimize;

import java.util.TimerTask;

// DiagnosticLog's timer task: once a second it writes the session's state to the debug log.
class SessionInfoLogTask extends TimerTask {
    @Override
    public void run() {
        // A RuntimeException escaping run would stop java.util.Timer's thread and cancel every
        // later run, so it is logged here instead.
        try {
            DiagnosticLog.sendSessionInfo();
        } catch (RuntimeException e) {
            Logger.error(DiagnosticLog.tag, e.toString(), e);
        }
    }
}
