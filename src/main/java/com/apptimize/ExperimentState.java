/*
 * Immutable record of one evaluation request that round-trips through JSON: toJson writes it and
 * fromJson reads it back with the same keys. The package constructor stamps the writer id of the
 * running process. fromJson instead passes the stored writer id through the private constructor,
 * so a reloaded state still names the process that wrote it. Nullable strings are written with
 * putOpt and read with optString(key, null), so an absent field comes back as null.
 */
package com.apptimize;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

// One evaluation request as StateManager records it (EnrollmentEvents): for whom (sdk key, user, measurement
// name) and where (schema, cloud), the metadata, the forced variant ids, when, whether this process
// applied it, and the process that wrote it.
final class ExperimentState {
    /**
     * These are the stored JSON keys. Renaming one makes states stored earlier lose that field, or
     * fail to load if the key is one of the required ones.
     */
    private static final String SDK_KEY = "sdkKey";
    private static final String USER_ID = "userId";
    private static final String MEASUREMENT_NAME = "measurementName";
    private static final String SCHEMA = "schema";
    private static final String CLOUD = "cloud";
    private static final String NODE = "metadata";
    private static final String IDS = "variantIds";
    private static final String TIME = "time";
    private static final String APPLIED = "applied";
    private static final String WRITER_ID = "writerId";

    private final String sdkKey;
    private final String userId;
    private final String measurementName;
    private final String schema;
    private final String cloud;
    private final ExperimentNode node;
    private final Set<Long> ids;
    private final long time;
    private final boolean applied;
    private final String writerId;

    /**
     * Used for new states; the writer id is always this process's id from FileUtil.getWriterId.
     */
    ExperimentState(String sdkKey, String userId, String measurementName, String schema, String cloud,
                    ExperimentNode node, Set<Long> ids, long time, boolean applied) {
        this(sdkKey, userId, measurementName, schema, cloud, node, ids, time, applied, FileUtil.getWriterId());
    }

    /**
     * Takes the writer id explicitly so fromJson can keep the stored one instead of stamping the
     * current process.
     */
    private ExperimentState(String sdkKey, String userId, String measurementName, String schema, String cloud,
                            ExperimentNode node, Set<Long> ids, long time, boolean applied, String writerId) {
        this.sdkKey = sdkKey;
        this.userId = userId;
        this.measurementName = measurementName;
        this.schema = schema;
        this.cloud = cloud;
        this.node = node;
        this.ids = ids;
        this.time = time;
        this.applied = applied;
        this.writerId = writerId;
    }

    /**
     * The metadata, variant ids, time and applied flag are required: getJSONObject, getJSONArray,
     * getLong and getBoolean throw JSONException when the key is absent. The five strings and the
     * writer id fall back to null. The metadata is rebuilt by ExperimentBranch.fromJson with the
     * given configProvider, and the ids by SnapshotLoader.ids.
     */
    static ExperimentState fromJson(JSONObject json, ConfigProvider configProvider) {
        return new ExperimentState(json.optString(SDK_KEY, null), json.optString(USER_ID, null),
                json.optString(MEASUREMENT_NAME, null), json.optString(SCHEMA, null), json.optString(CLOUD, null),
                ExperimentBranch.fromJson(json.getJSONObject(NODE), configProvider),
                SnapshotLoader.ids(json.getJSONArray(IDS)), json.getLong(TIME), json.getBoolean(APPLIED),
                json.optString(WRITER_ID, null));
    }

    /**
     * putOpt skips null strings, so a null user id or writer id leaves no key, which fromJson
     * reads back as null. The ids are written as a JSON array in the set's iteration order.
     */
    JSONObject toJson() {
        return new JSONObject().putOpt(SDK_KEY, sdkKey).putOpt(USER_ID, userId).putOpt(MEASUREMENT_NAME, measurementName)
                .putOpt(SCHEMA, schema).putOpt(CLOUD, cloud).put(NODE, node.toJson()).put(IDS, new JSONArray(ids))
                .put(TIME, time).put(APPLIED, applied).putOpt(WRITER_ID, writerId);
    }

    // The state for debug logs.
    Object describe() {
        return toJson();
    }

    ExperimentNode getNode() {
        return node;
    }

    String getUserId() {
        return userId;
    }

    String getMeasurementName() {
        return measurementName;
    }

    String getWriterId() {
        return writerId;
    }

    // The forced variant ids in a fixed order: two states with other ids are different requests.
    String getVariantKey() {
        // Sorting through TreeSet makes the key independent of the set's iteration order: the ids
        // {7, 3} and {3, 7} both give "[3, 7]".
        return new TreeSet<>(ids).toString();
    }
}
