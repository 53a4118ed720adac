/*
 * Wraps a TaskRequest as a Task whose run hands the request to ThreadUtils.runWithTag under
 * DeviceInfoUtils's tag.
 */
package com.apptimize;

// Runs a TaskRequest where DeviceInfoUtils.postToMainThread posts it, logging what it throws.
class RequestRunTask extends Task {
    final TaskRequest request;

    RequestRunTask(TaskRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        ThreadUtils.runWithTag(DeviceInfoUtils.TAG, request);
    }
}
