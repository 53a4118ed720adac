/*
 * Parses server metadata into a tree of Evaluable nodes and writes it back in the same shape,
 * choosing each node's class by its kind string. At construction, one walk over the tree collects
 * the enrollments and variable groups, so their getters return ready-made lists without walking
 * again. getItems walks the tree again on every call, so its list is always built fresh.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Metadata as the server sends it: its sequence number (event clock), the seed of its users' samples, its
// conditions and groups (visual changes outside experiments), and the experiment tree (experiments,
// enrollments, variable groups, rules...), whose nodes are read by their kind.
class ExperimentBranch extends ExperimentNode implements Evaluable {
    private static final String EVENT_CLOCK = "eventClock";
    private static final String SAMPLING = "sampling";
    private static final String CONDITIONS = "conditions";
    private static final String GROUPS = "groups";
    private static final String CHILDREN = "children";
    private static final String KIND_EXPERIMENT = "experiment";
    private static final String KIND_RULE = "rule";

    private final String sampling;
    private final List<Condition> conditions;
    private final List<Group> groups;
    private final List<Evaluable> children;
    /**
     * Filled once by the constructor's walk and returned as is, not copied.
     */
    private final List<Enrollment> enrollments = new ArrayList<>();
    private final List<VariableGroup> variableGroups = new ArrayList<>();

    ExperimentBranch(int eventClock, String sampling, List<Condition> conditions, List<Group> groups,
                     List<Evaluable> children) {
        super(eventClock);
        this.sampling = sampling;
        this.conditions = conditions;
        this.groups = groups;
        this.children = children;
        // Runs only after the fields above are set, because accept passes this branch to the
        // filter.
        final List<Object> found = new ArrayList<>();
        accept(new TransformGroup(new VariantCollector(this, found)));
        for (Object node : found) {
            // Anything found that is not an Enrollment is cast to VariableGroup, so the collector
            // must find only these two kinds.
            if (node instanceof Enrollment) {
                enrollments.add((Enrollment) node);
            } else {
                variableGroups.add((VariableGroup) node);
            }
        }
    }

    static ExperimentBranch parse(JSONObject json, ConfigProvider configProvider) {
        final List<Group> groups = new ArrayList<>();
        // Groups are optional: a missing array gives an empty list, and missing conditions and
        // children are handled the same way.
        final JSONArray jsonGroups = json.optJSONArray(GROUPS);
        for (int i = 0; jsonGroups != null && i < jsonGroups.length(); i++) {
            groups.add(Group.fromJson(jsonGroups.getJSONObject(i), configProvider));
        }
        // eventClock is required, since getInt throws when it is absent; sampling defaults to an
        // empty string.
        return new ExperimentBranch(json.getInt(EVENT_CLOCK), json.optString(SAMPLING, ""),
                readConditions(json, configProvider), groups, readNodes(json, configProvider));
    }

    static ExperimentBranch fromJson(JSONObject json, ConfigProvider configProvider) {
        return parse(json, configProvider);
    }

    @Override
    public JSONObject toJson() {
        final JSONArray jsonGroups = new JSONArray();
        for (Group group : groups) {
            jsonGroups.put(group.toJson());
        }
        // The groups are written here, and writeTree adds the conditions and children, so the JSON
        // holds every key that parse reads.
        final JSONObject json = new JSONObject().put(EVENT_CLOCK, getEventClock()).put(SAMPLING, sampling)
                .put(GROUPS, jsonGroups);
        return writeTree(json, conditions, children);
    }

    String getSampling() {
        return sampling;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    List<Group> getGroups() {
        return groups;
    }

    List<Enrollment> getEnrollments() {
        return enrollments;
    }

    // The enrollments as the editor connection reports them (EventReporter sends those with a metadata id).
    List<Enrollment> getParticipations() {
        return enrollments;
    }

    Enrollment getEnrollment(long id) {
        // Linear search: the first enrollment with the id wins, and an id that is not found gives
        // null.
        for (Enrollment enrollment : enrollments) {
            if (enrollment.getId() == id) {
                return enrollment;
            }
        }
        return null;
    }

    List<VariableGroup> getVariableGroups() {
        return variableGroups;
    }

    // The visual changes of the whole metadata: its groups', its styles' and flags', its rules'.
    @Override
    List<EventItem> getItems() {
        final List<EventItem> items = new ArrayList<>();
        // Group values come first in the list, followed by whatever the walk finds, in walk order.
        for (Group group : groups) {
            items.add(group.getValue());
        }
        accept(new TransformGroup(new StyleCollector(this, items) {
            @Override
            public boolean accepts(TargetingRule rule) {
                items.add(rule.toEventItem());
                return true;
            }
        }));
        return items;
    }

    // Hands the branch's visual changes to the callback (a parsed branch is complete).
    void addCallback(CallbackAdapter callback) {
        // Calls back at once with a newly built list.
        callback.onResult(getItems());
    }

    @Override
    public boolean accept(EventFilter filter) {
        // Passing this with its static type lets the filter's most specific accepts overload
        // handle the branch.
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        return children;
    }

    static List<Condition> readConditions(JSONObject json, ConfigProvider configProvider) {
        return readConditions(json.optJSONArray(CONDITIONS), configProvider);
    }

    static List<Condition> readConditions(JSONArray array, ConfigProvider configProvider) {
        final List<Condition> conditions = new ArrayList<>();
        // A null array, from a missing key, gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), configProvider));
        }
        return conditions;
    }

    static List<Evaluable> readNodes(JSONObject json, ConfigProvider configProvider) {
        final List<Evaluable> nodes = new ArrayList<>();
        final JSONArray array = json.optJSONArray(CHILDREN);
        for (int i = 0; array != null && i < array.length(); i++) {
            nodes.add(parseNode(array.getJSONObject(i), configProvider));
        }
        // Read-only, so no caller can add nodes to the parsed tree or remove them.
        return Collections.unmodifiableList(nodes);
    }

    // Reads a node of the experiment tree by its kind.
    static Evaluable parseNode(JSONObject json, ConfigProvider configProvider) {
        // A node without the kind key fails with JSONException.
        final String kind = json.getString(TreeVariable.KIND);
        if (KIND_EXPERIMENT.equals(kind)) {
            return ExperimentConfig.fromJson(json, configProvider);
        } else if (KIND_RULE.equals(kind)) {
            return TargetingRule.fromJson(json, configProvider);
        } else if (Enrollment.KIND_ENROLLMENT.equals(kind)) {
            return Enrollment.fromJson(json, configProvider);
        } else if (VariableGroup.KIND_VARIABLE_GROUP.equals(kind)) {
            return VariableGroup.fromJson(json, configProvider);
        } else if (Expression.KIND_EXPRESSION.equals(kind)) {
            return Expression.fromJson(json, configProvider);
        } else if (StyleOverride.KIND_STYLE.equals(kind)) {
            return StyleOverride.fromJson(json);
        }
        // Any other kind, such as EventFlag's "event", goes to TreeVariable.parse.
        return TreeVariable.parse(json, configProvider);
    }

    // Writes a node of the experiment tree with its kind.
    static JSONObject nodeToJson(Evaluable node) {
        final JSONObject json = node.toJson();
        // Only experiments and rules get their kind added here. Every other node must write the
        // kind in its own toJson, as EventFlag does, or parseNode cannot read it back.
        if (node instanceof ExperimentConfig) {
            json.put(TreeVariable.KIND, KIND_EXPERIMENT);
        } else if (node instanceof TargetingRule) {
            json.put(TreeVariable.KIND, KIND_RULE);
        }
        return json;
    }

    static JSONObject writeTree(JSONObject json, List<Condition> conditions, List<Evaluable> children) {
        // Conditions are always written, even when empty. Children are written only when the list
        // is not null, so a null list leaves the key out and parse reads it back as empty.
        json.put(CONDITIONS, Condition.toJsonArray(conditions));
        if (children != null) {
            final JSONArray array = new JSONArray();
            for (Evaluable child : children) {
                array.put(nodeToJson(child));
            }
            json.put(CHILDREN, array);
        }
        return json;
    }
}
