package com.apptimize;

// Runs a Counter request where DeviceInfoUtils.postToMainThread posts it, logging what it throws.
class CounterTask extends Task {
    final Counter request;

    CounterTask(Counter request) {
        this.request = request;
    }

    @Override
    public void run() {
        ThreadUtils.runWithTag(DeviceInfoUtils.TAG, request);
    }
}
