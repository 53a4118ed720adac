/*
 * A Task wrapper that lets the Debouncer run SettingsPersister.save when it fires; it holds
 * nothing but the persister.
 */
package com.apptimize;

// Saves SettingsPersister's values (run by its Debouncer).
final class SaveTask extends Task {
    final SettingsPersister persister;

    SaveTask(SettingsPersister persister) {
        this.persister = persister;
    }

    @Override
    public void run() {
        persister.save();
    }
}
