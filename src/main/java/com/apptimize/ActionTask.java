package com.apptimize;

class ActionTask extends Task {
    final UploadManager uploadManager;

    ActionTask(UploadManager uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Override
    public void run() {
        uploadManager.upload();
    }
}
