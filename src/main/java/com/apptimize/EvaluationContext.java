/*
 * Bundles what conditions read into three maps: the app's attributes, the platform's header
 * values, and a read-only map of the library's own values built once in the constructor. Instances
 * never change after construction. withSample, withTime and withEventClock each build a new
 * context, stored values included, so a context given to one evaluation is never altered by
 * another.
 */
package com.apptimize;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

// The facts about this user, app and device that Conditions are evaluated against, with the sample, time
// and event clock of one evaluation. The with... methods return a copy with that one fact set.
class EvaluationContext {
    private final String userId;
    private final String customerUserId;
    private final Map<String, Object> attributes;
    private final String targetingId;
    private final Collection<String> groups;
    private final PropertySource properties;
    private final Map<String, Object> platformInfo;
    private final int eventClock;
    private final Double sample;
    private final Long time;
    private final Map<String, Object> storedValues;

    EvaluationContext(String userId, String customerUserId, Map<String, Object> attributes, String targetingId,
                      Collection<String> groups, PropertySource properties, Map<String, Object> platformInfo,
                      int eventClock) {
        // Sample and time start as null; an evaluation fills them in through withSample and
        // withTime.
        this(userId, customerUserId, attributes, targetingId, groups, properties, platformInfo, eventClock, null, null);
    }

    private EvaluationContext(String userId, String customerUserId, Map<String, Object> attributes,
                              String targetingId, Collection<String> groups, PropertySource properties,
                              Map<String, Object> platformInfo, int eventClock, Double sample, Long time) {
        this.userId = userId;
        this.customerUserId = customerUserId;
        this.attributes = attributes;
        this.targetingId = targetingId;
        this.groups = groups;
        this.properties = properties;
        this.platformInfo = platformInfo;
        this.eventClock = eventClock;
        this.sample = sample;
        this.time = time;
        // The library's own values under keys of its own; groups as a set for INTERSECTS conditions.
        Map<String, Object> stored = new HashMap<String, Object>();
        stored.put("userId", userId);
        stored.put("customerUserId", customerUserId);
        stored.put("targetingId", targetingId);
        // Copied into a HashSet. Null groups stay null rather than becoming an empty set.
        stored.put("groups", groups == null ? null : new HashSet<Object>(groups));
        stored.put("sample", sample);
        stored.put("time", time);
        // The int is boxed to an Integer, so this stored value is never null, unlike sample and
        // time.
        stored.put("eventClock", eventClock);
        // Conditions can read the stored values but not change them. The attributes and
        // platformInfo maps are kept as given, not copied.
        this.storedValues = Collections.unmodifiableMap(stored);
    }

    EvaluationContext withSample(double sample) {
        // Example: ctx.withSample(0.25) gives a context whose stored "sample" is 0.25, while every
        // other fact is carried over from ctx.
        return new EvaluationContext(userId, customerUserId, attributes, targetingId, groups, properties,
                platformInfo, eventClock, sample, time);
    }

    EvaluationContext withTime(long time) {
        // time is boxed to a Long; the sample, if one was set, carries over.
        return new EvaluationContext(userId, customerUserId, attributes, targetingId, groups, properties,
                platformInfo, eventClock, sample, time);
    }

    EvaluationContext withEventClock(int eventClock) {
        // Rebuilding keeps the stored "eventClock" equal to the value getExperienceId returns.
        return new EvaluationContext(userId, customerUserId, attributes, targetingId, groups, properties,
                platformInfo, eventClock, sample, time);
    }

    // The app's attributes of this user: read by config-value conditions and put into formatted keys.
    Map<String, Object> getAttributes() {
        return attributes;
    }

    // The platform's facts (Platform.getInfo()), read by header-value conditions.
    Map<String, Object> getHeaderValues() {
        return platformInfo;
    }

    // User ids, groups, sample, time and event clock, read by stored-value conditions.
    Map<String, Object> getStoredValues() {
        return storedValues;
    }

    PropertySource getProperties() {
        return properties;
    }

    // The event clock (the metadata's sequence number; -1 for none) that formatted keys carry.
    int getExperienceId() {
        return eventClock;
    }

    // Key formats by name, and the values fetched for formatted keys: a context holds none, so formatted-key
    // conditions find no value.
    Map<String, Object> getUrlFormats() {
        return Collections.emptyMap();
    }

    Map<String, Object> getFormattedValues() {
        return Collections.emptyMap();
    }

    // The user id (the Sampler draws this user's sample from it).
    String getUserId() {
        return userId;
    }
}
