/*
 * Runs as a task that records a user id. When the environment is enabled it readies the backend's
 * log worker, sets the user id on the backend, and stops there if Counters.counterState is zero.
 * Otherwise, when the environment is disabled or the counter state is nonzero, it invokes the
 * event sender's request handler under userIdKey with the id.
 */
package com.apptimize;

class UserIdentifyTask extends Task {
    private static final String userIdKey = "";
    final String userId;
    final DefaultSenderBackend sender;

    UserIdentifyTask(DefaultSenderBackend sender, String userId) {
        this.sender = sender;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (this.sender.eventSender.configManager.environment().isEnabled()) {
            EventLogWorker.ensureReady(this.sender);
            DefaultSenderBackend.setUserId(this.sender, this.userId);
            if (Counters.counterState == 0) {
                return;
            }
        }
        this.sender.eventSender.requestHandler.invoke(userIdKey, this.userId);
    }
}
