/*
 * Flushes the event buffer when run, but only while the config is enabled; the check is made at
 * run time, so disabling first skips the flush.
 */
package com.apptimize;

// Flushes the persister when the config is enabled
final class PersistTask extends Task {
    PersistTask(ConfigProvider configProvider, EventBuffer persister) {
        this.env = configProvider;
        this.persister = persister;
    }

    @Override
    public void run() {

        if (env.getConfig().isEnabled()) {
            persister.flush();
        }
    }

    final ConfigProvider env;

    final EventBuffer persister;
}
