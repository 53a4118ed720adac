/*
 * Defers a metadata fetch: run passes the stored metadata, URL hash, ETag and force flag unchanged
 * to the session's fetchMetaData, so all arguments are fixed when the task is built.
 */
package com.apptimize;

class MetaDataFetchTask extends Task {
    final ApptimizeSession apptimizeSession;
    final ExperimentBranch metaData;
    final String urlHash;
    final String etag;
    final boolean force;

    MetaDataFetchTask(ApptimizeSession apptimizeSession, ExperimentBranch metaData, String urlHash, String etag, boolean force) {
        this.apptimizeSession = apptimizeSession;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }


    @Override
    public void run() {
        apptimizeSession.fetchMetaData(metaData, urlHash, etag, force);
    }
}
