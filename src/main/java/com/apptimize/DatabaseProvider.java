/*
 * Supplies the tracking database; getStore and database are plain aliases that both return the
 * result of getDatabase as a TrackingStore.
 */
package com.apptimize;

// Gives the tracking database of one environment (made on first use); its users name it by the role they want.
interface DatabaseProvider {
    TrackingDatabaseHelper getDatabase();

    default TrackingStore getStore() {
        return getDatabase();
    }

    default TrackingStore database() {
        return getDatabase();
    }
}
