/*
 * Turns each SenderBackend call into a task queued on the EventLogWorker's executor. Session ids,
 * whitelists, new entries and batch posts are therefore handled one at a time, in call order. Only
 * clear and isDisabled act at once, on the event buffer and on the worker's stopped flag. pause is
 * the only call that blocks its caller.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

// EventSender's backend: each call becomes a task on the event log worker's thread.
final class DefaultSenderBackend extends EventLogWorker implements SenderBackend {
    DefaultSenderBackend(EventSender eventSender) {
        super(eventSender);
    }

    @Override
    public void setSessionId(String sessionId) {
        execute(new UserIdentifyTask(this, sessionId));
    }

    @Override
    public void start() {
        execute(new MarkReadyTask(this));
    }

    @Override
    public void stop() {
        execute(new ReleaseTask(this));
    }

    // The app pauses: waits (1 s at most) until the events tracked so far are buffered, then uploads.
    @Override
    public void pause() {
        // compareAndSet against null lets one pause proceed at a time: while the latch slot holds
        // an earlier latch, pause returns at once and queues no upload. The release task is queued
        // before the wait, so the latch counts down only after every task queued earlier has run.
        // The upload is queued after the wait.
        CountDownLatch latch = new CountDownLatch(1);
        if (getPendingLatch(this).compareAndSet(null, latch)) {
            execute(new LatchReleaseTask(this, latch));
            ThreadUtils.runWithTag(TAG, new LatchWaitTask(this, latch));
            execute(new UploadTask(eventSender));
        }
    }

    @Override
    public void clear() {
        eventSender.eventBuffer.clear();
    }

    @Override
    public void setExperiments(Set<VariantInfo> experiments) {
        execute(new WhitelistApplyTask(this, experiments));
    }

    @Override
    public void dispatch(Builder<?, ?> builder, DeliveryMode mode) {
        execute(new AddEntryTask(this, builder, mode));
    }

    @Override
    public void sendBatch(List<JSONObject> batch, HttpURLConnection connection) {
        execute(new PostEntriesTask(this, batch, connection));
    }

    @Override
    public boolean isDisabled() {
        return stopped;
    }

    /**
     * Static setter through which tasks assign the backend's userId field.
     */
    static void setUserId(DefaultSenderBackend backend, String userId) {
        backend.userId = userId;
    }

    /**
     * Returns the event buffer itself, so callers can synchronize on the same object the buffer
     * uses.
     */
    static Object bufferLock(DefaultSenderBackend backend) {
        return backend.eventSender.eventBuffer;
    }
}
