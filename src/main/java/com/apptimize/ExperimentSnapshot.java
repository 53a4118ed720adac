/*
 * Holds a read-only copy of one applied experiment state: the config, variables indexed by name
 * and by key, versions, ids, names and the applied event items. reconcile compares a previous and
 * a new snapshot and reports to an ExperimentChange, first the unenrollments with their reasons,
 * then the enrollments. Enrollments are found by looking up ids in the root branch of a snapshot's
 * config. getMatchingKeys lists variable groups whose variables appear among the snapshot's
 * values, and describe turns the snapshot into JSON.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentSnapshot {
    public static final String simpleName = ExperimentSnapshot.class.getSimpleName();
    /**
     * Slot 0 goes with the experiment list the constructor logs; slot 1 is logged on every
     * getExperiments call.
     */
    private static final String[] keys = {decode(""), decode("")};
    private final ExperimentState config;
    private final List<EventItem> experiments;
    private final Set<Long> ids;
    private final Set<String> names;
    private final Map<String, Variant> variablesByKey;
    private final Map<String, Variant> variablesByName;
    private final Map<String, Long> versions;

    // Reverses the XOR mask applied to stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 4;
                    break;
                case 3:
                    mask = 77;
                    break;
                default:
                    mask = 73;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Every collection is copied and wrapped read-only, so later edits to the caller's maps, sets
     * or list do not reach the snapshot, and callers of the getters cannot modify it.
     */
    public ExperimentSnapshot(ExperimentState config, Map<String, Variant> variablesByName, Map<String, Variant> variablesByKey, Map<String, Long> versions, Set<Long> ids, Set<String> names, List<EventItem> appliedExperiments) {
        this.config = config;
        this.variablesByName = Collections.unmodifiableMap(new HashMap(variablesByName));
        this.variablesByKey = Collections.unmodifiableMap(new HashMap(variablesByKey));
        this.versions = Collections.unmodifiableMap(new HashMap(versions));
        this.ids = Collections.unmodifiableSet(new HashSet(ids));
        this.names = Collections.unmodifiableSet(new HashSet(names));
        this.experiments = Collections.unmodifiableList(new ArrayList(appliedExperiments));
        DiagnosticLog.logEntries(keys[0], this.experiments);
        if (config == null || variablesByName == null || variablesByKey == null || versions == null || ids == null || names == null) {
            throw new NullPointerException();
        }
    }

    public List<EventItem> getExperiments() {
        DiagnosticLog.logMessage(keys[1]);
        return this.experiments;
    }

    public ExperimentState getConfig() {
        return this.config;
    }

    public Map<String, Variant> getVariablesByName() {
        return this.variablesByName;
    }

    public Map<String, Variant> getVariablesByKey() {
        return this.variablesByKey;
    }

    public Set<String> getNames() {
        return this.names;
    }

    public Map<String, Long> getVersions() {
        return this.versions;
    }

    public Set<Long> getIds() {
        return this.ids;
    }

    /**
     * Reports nothing when change is null. A null previous snapshot counts as one with no ids, so
     * every new enrollment is reported as enrolled. A null new snapshot leaves no active
     * experiments, so every previous enrollment is unenrolled as EXPERIMENT_STOPPED.
     */
    public static void reconcile(ExperimentSnapshot previousSnapshot, ExperimentSnapshot newSnapshot, ExperimentChange change) {
        if (change == null) {
            return;
        }
        Set<Long> previousEnrollmentIds = new HashSet();
        if (previousSnapshot != null) {
            previousEnrollmentIds.addAll(previousSnapshot.getIds());
        }
        Set<Long> newEnrollmentIds = new HashSet();
        Set<Long> newEnrollmentVariantIds = new HashSet();
        // Experiment ids of every enrollment under the new root branch, whether or not the new ids
        // select it; a previous experiment absent from this set counts as stopped below.
        Set<Long> activeExperimentIds = new HashSet();
        if (newSnapshot != null) {
            newEnrollmentIds.addAll(newSnapshot.getIds());
            ExperimentBranch rootBranch = newSnapshot.getRootBranch();
            if (rootBranch != null) {
                Iterator it = rootBranch.getEnrollments().iterator();
                while (true) {
                    boolean hasNext = it.hasNext();
                    if (!hasNext) {
                        break;
                    }
                    Enrollment enrollment = (Enrollment) it.next();
                    activeExperimentIds.add(enrollment.getExperimentId());
                }
            }
        }
        List<Enrollment> previousEnrollments = previousSnapshot != null
                ? previousSnapshot.getExperimentsById(previousEnrollmentIds)
                : new ArrayList<Enrollment>();
        Set<String> newMatchingKeys =
                newSnapshot != null ? newSnapshot.getMatchingKeys() : new HashSet();
        List<Enrollment> newEnrollments = newSnapshot != null
                ? newSnapshot.getExperimentsById(newEnrollmentIds)
                : new ArrayList<Enrollment>();
        Set<Long> droppedEnrollments = new HashSet(previousEnrollmentIds);
        droppedEnrollments.removeAll(newEnrollmentIds);
        // The first pass gathers the experiment ids of the new enrollments; when the iterator runs
        // out, the else branch runs once, does the rest of the work and returns.
        Iterator it = newEnrollments.iterator();
        while (true) {
            boolean hasNext = it.hasNext();
            if (hasNext) {
                Enrollment enrollment = (Enrollment) it.next();
                newEnrollmentVariantIds.add(enrollment.getExperimentId());
            } else {
                Set<Long> unenrolledIds = new HashSet();
                Set<Long> seenPreviousEnrollmentIds = new HashSet();
                // Reasons are tested in order and the first match wins: a group key among the new
                // matching keys gives EXPERIMENT_WINNER_SELECTED; an experiment missing from the
                // new root branch gives EXPERIMENT_STOPPED; a re-enrolled experiment whose old
                // variant id is not among the new ids gives VARIANT_CHANGED; an active experiment
                // with no new enrollment gives OTHER. The same experiment on the same variant
                // reports nothing.
                Iterator previousIterator = previousEnrollments.iterator();
                while (previousIterator.hasNext()) {
                    Enrollment previous = (Enrollment) previousIterator.next();
                    seenPreviousEnrollmentIds.add(previous.getExperimentId());
                    if (newMatchingKeys.contains(previous.getGroupKey())) {
                        change.onUnenrolled(previous,
                                Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                    } else if (!activeExperimentIds.contains(previous.getExperimentId())) {
                        change.onUnenrolled(previous,
                                Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                    } else if (newEnrollmentVariantIds.contains(previous.getExperimentId())) {
                        if (!newEnrollmentIds.contains(previous.getVariantId())) {
                            change.onUnenrolled(previous, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                            // Recorded so that the enrollment pass below reports this experiment
                            // as enrolled again with its new variant.
                            unenrolledIds.add(previous.getExperimentId());
                        }
                    } else {
                        change.onUnenrolled(previous, Apptimize.UnenrollmentReason.OTHER);
                    }
                }
                Set<Long> previousExperimentIds = new HashSet();
                Iterator previousIdIterator = previousEnrollments.iterator();
                while (previousIdIterator.hasNext()) {
                    Enrollment previous = (Enrollment) previousIdIterator.next();
                    previousExperimentIds.add(previous.getExperimentId());
                }
                Iterator newIterator = newEnrollments.iterator();
                while (true) {
                    boolean hasMore = newIterator.hasNext();
                    if (hasMore) {
                        Enrollment current = (Enrollment) newIterator.next();
                        long curEnrollmentId = current.getExperimentId();
                        // Example: previous ids {10} find experiment 7 on variant 10, and new ids
                        // {11} find experiment 7 on variant 11, with 7 among the new root branch's
                        // enrollments. Because 10 is not in {11}, 7 was unenrolled as
                        // VARIANT_CHANGED and put in unenrolledIds, so isNew is true even though 7
                        // was enrolled before.
                        boolean isNew = !previousExperimentIds.contains(curEnrollmentId) || unenrolledIds.contains(curEnrollmentId);
                        if (isNew) {
                            change.onEnrolled(current);
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Null when there is no config or its root node is not an ExperimentBranch; the lookups below
     * then return empty collections.
     */
    public ExperimentBranch getRootBranch() {
        ExperimentState config = getConfig();
        if (config == null) {
            return null;
        }
        ExperimentNode root = config.getNode();
        return root instanceof ExperimentBranch ? (ExperimentBranch) root : null;
    }

    /**
     * Ids with no enrollment in the root branch are skipped, so the list can be shorter than the
     * set, and a null set gives an empty list. The order follows the set's iteration order.
     */
    public List<Enrollment> getExperimentsById(Set<Long> experimentIds) {
        List<Enrollment> enrollments = new ArrayList<>();
        if (experimentIds == null) {
            return enrollments;
        }
        ExperimentBranch rootBranch = getRootBranch();
        if (rootBranch == null) {
            return enrollments;
        }
        Iterator it = experimentIds.iterator();
        while (it.hasNext()) {
            long id = ((Long) it.next()).longValue();
            Enrollment enrollment = rootBranch.getEnrollment(id);
            if (enrollment != null) {
                enrollments.add(enrollment);
            }
        }
        return enrollments;
    }

    /**
     * A group's key is added once, as soon as any of its variables equals a value in
     * variablesByKey by the values' equals. Groups with a null variable list are skipped.
     */
    public Set<String> getMatchingKeys() {
        Set<String> matchingKeys = new HashSet<>();
        ExperimentBranch rootBranch = getRootBranch();
        if (rootBranch == null) {
            return matchingKeys;
        }
        Collection<Variant> variables = getVariablesByKey().values();
        Iterator it = rootBranch.getVariableGroups().iterator();
        while (it.hasNext()) {
            VariableGroup vg = (VariableGroup) it.next();
            if (vg.getVariables() == null) {
                continue;
            } else {
                Iterator variableIterator = vg.getVariables().iterator();
                while (true) {
                    if (!variableIterator.hasNext()) {
                        break;
                    }
                    GroupVariable variable = (GroupVariable) variableIterator.next();
                    if (variables.contains(variable)) {
                        matchingKeys.add(vg.getKey());
                        break;
                    }
                }
            }
        }
        return matchingKeys;
    }

    /**
     * Field names of the JSON object that describe builds.
     */
    static final String STATE = "state";
    static final String BY_NAME = "variablesByName";
    static final String BY_KEY = "variablesByKey";
    static final String VERSIONS = "versions";
    static final String IDS = "ids";
    static final String NAMES = "names";
    static final String ITEMS = "items";

    // The snapshot as JSON: for debug logs, and the form SnapshotLoader stores.
    public JSONObject describe() {
        // Each Variant becomes its own toJson object under its map key; versions become a JSON
        // object, ids and names become JSON arrays, and the applied experiments go through
        // EventItem.toJson.
        final JSONObject byName = new JSONObject();
        for (Map.Entry<String, Variant> entry : variablesByName.entrySet()) {
            byName.put(entry.getKey(), entry.getValue().toJson());
        }
        final JSONObject byKey = new JSONObject();
        for (Map.Entry<String, Variant> entry : variablesByKey.entrySet()) {
            byKey.put(entry.getKey(), entry.getValue().toJson());
        }
        return new JSONObject().put(STATE, config.toJson()).put(BY_NAME, byName).put(BY_KEY, byKey)
                .put(VERSIONS, new JSONObject(versions)).put(IDS, new JSONArray(ids)).put(NAMES, new JSONArray(names))
                .put(ITEMS, EventItem.toJson(experiments));
    }
}
