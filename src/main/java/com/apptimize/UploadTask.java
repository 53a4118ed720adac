/*
 * Running the task only asks the given Lifecycle to upload.
 */
package com.apptimize;

class UploadTask extends Task {
    final Lifecycle uploadManager;

    UploadTask(Lifecycle uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Override
    public void run() {
        uploadManager.upload();
    }
}
