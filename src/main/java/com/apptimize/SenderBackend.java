/*
 * The contract EventSender drives: lifecycle through start, pause, stop and clear; the session id
 * and experiment set; built events with a delivery mode; and batches sent over a given connection.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// What EventSender hands its events and settings to (DefaultSenderBackend).
interface SenderBackend {
    void setSessionId(String sessionId);

    void start();

    void stop();

    void pause();

    void clear();

    void setExperiments(Set<VariantInfo> experiments);

    void dispatch(Builder<?, ?> builder, DeliveryMode mode);

    void sendBatch(List<JSONObject> batch, HttpURLConnection connection);

    boolean isDisabled();
}
