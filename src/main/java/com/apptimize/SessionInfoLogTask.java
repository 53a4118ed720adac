package com.apptimize;

import java.util.TimerTask;

// EventLogger2's timer task: once a second it writes the session's state to the debug log.
class SessionInfoLogTask extends TimerTask {
    @Override
    public void run() {
        try {
            EventLogger2.sendSessionInfo();
        } catch (RuntimeException e) {
            Logger.error(EventLogger2.tag, e.toString(), e);
        }
    }
}
