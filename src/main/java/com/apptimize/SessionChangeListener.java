/*
 * onChanged carries no arguments, so a listener must read what changed from the session itself.
 */
package com.apptimize;

// A part of the library that follows the session's experiments (the editor connection registers one
// through ApptimizeSession.addListener); told on the main thread after each change (SessionListenersNotifyTask).
interface SessionChangeListener {
    void onChanged();
}
