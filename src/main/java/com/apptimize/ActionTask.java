package com.apptimize;

class ActionTask extends Task {
    final Lifecycle uploadManager;

    ActionTask(Lifecycle uploadManager) {
        this.uploadManager = uploadManager;
    }

    @Override
    public void run() {
        uploadManager.upload();
    }
}
