/*
 * Holds one variant, read from and written to JSON under fixed keys. As an Evaluable it sits in
 * the evaluation tree: accept lets an EventFilter decide on it, and getChildren exposes what it
 * sets. Buckets are counted out of 2^30, and a variant claims the half-open range from bucketFrom
 * up to but not including bucketTo, with the whole space as the default. Conditions and children
 * are read and written through ExperimentBranch helpers.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A variant of an experiment that a user can be enrolled in: its ids and names, the key of its
// experiment's variable group, its targeting, the range of buckets it takes in its experiment, and what it
// sets (its children).
class Enrollment implements Evaluable {
    static final String KIND_ENROLLMENT = "enrollment";
    private static final String ID = "id";
    private static final String EXPERIMENT_ID = "experimentId";
    private static final String NAME = "name";
    private static final String EXPERIMENT_NAME = "experimentName";
    private static final String VARIANT_NAME = "variantName";
    private static final String GROUP_KEY = "groupKey";
    private static final String METADATA_ID = "metadataId";
    private static final String FROM = "bucketFrom";
    private static final String TO = "bucketTo";
    /**
     * 2^30, which is 1073741824 buckets. It is the default bucketTo, so a variant with no stated
     * range covers every bucket.
     */
    private static final int BUCKETS = 1 << 30;

    private final long id;
    private final long experimentId;
    private final String name;
    private final String experimentName;
    private final String variantName;
    private final String groupKey;
    /**
     * Boxed so the value can be absent. It is null when the JSON has no metadataId, and then
     * toJson leaves it out.
     */
    private final Long metadataId;
    private final int from;
    private final int to;
    private final List<Condition> conditions;
    private final List<Evaluable> children;

    Enrollment(long id, long experimentId, String name, String experimentName, String variantName, String groupKey,
               Long metadataId, int from, int to, List<Condition> conditions, List<Evaluable> children) {
        this.id = id;
        this.experimentId = experimentId;
        this.name = name;
        this.experimentName = experimentName;
        this.variantName = variantName;
        this.groupKey = groupKey;
        this.metadataId = metadataId;
        this.from = from;
        this.to = to;
        this.conditions = conditions;
        this.children = children;
    }

    /**
     * Missing optional strings become null, and a missing bucketFrom or bucketTo becomes 0 or
     * 2^30. id, experimentId and name are required: getLong and getString throw JSONException when
     * they are missing.
     */
    static Enrollment fromJson(JSONObject json, ConfigProvider configProvider) {
        return new Enrollment(json.getLong(ID), json.getLong(EXPERIMENT_ID), json.getString(NAME),
                json.optString(EXPERIMENT_NAME, null), json.optString(VARIANT_NAME, null), json.optString(GROUP_KEY, null),
                json.has(METADATA_ID) ? json.getLong(METADATA_ID) : null, json.optInt(FROM, 0), json.optInt(TO, BUCKETS),
                ExperimentBranch.readConditions(json, configProvider), ExperimentBranch.readNodes(json, configProvider));
    }

    long getId() {
        return id;
    }

    /**
     * Returns the same value as getId, because the enrollment's own id is the variant id.
     */
    long getVariantId() {
        return id;
    }

    long getExperimentId() {
        return experimentId;
    }

    String getName() {
        return name;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getVariantName() {
        return variantName;
    }

    String getGroupKey() {
        return groupKey;
    }

    Long getMetadataId() {
        return metadataId;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    // Whether the user's bucket in this variant's experiment (ItemVisitor) falls in the variant's range; a user
    // without a bucket is in none.
    boolean covers(Integer bucket) {
        return bucket != null && from <= bucket && bucket < to;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        return children;
    }

    @Override
    public JSONObject toJson() {
        // The kind tag is written first so a reader of the tree can tell this node is an
        // enrollment. putOpt drops null optional fields, so fromJson reads them back as null and
        // they stay unset through a round trip.
        final JSONObject json = new JSONObject().put(TreeVariable.KIND, KIND_ENROLLMENT).put(ID, id)
                .put(EXPERIMENT_ID, experimentId).put(NAME, name).putOpt(EXPERIMENT_NAME, experimentName)
                .putOpt(VARIANT_NAME, variantName).putOpt(GROUP_KEY, groupKey).putOpt(METADATA_ID, metadataId)
                .put(FROM, from).put(TO, to);
        // Conditions and children are added by ExperimentBranch.writeTree, the counterpart of the
        // read helpers used in fromJson.
        return ExperimentBranch.writeTree(json, conditions, children);
    }
}
