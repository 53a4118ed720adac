/*
 * Drives the session's StateManager from parsed metadata to an ExperimentSnapshot, then tests the
 * parts the evaluation uses one at a time. The evaluate helper either runs a MetaDataFetchTask, as
 * a fetch would, or calls StateManager.track with forced variant ids; both are expected to end in
 * a NullPointerException whose top frame is storeState, after which settle waits for the worker
 * pool and the background executor and idles the main looper before the snapshot is read.
 * Conditions are built through Condition's constructor by reflection, rollout stages through
 * Rollout.initialize with a forced-stage switch, and visitors are run on hand-built branches.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Metadata the refresh hands to the session is evaluated by the session's StateManager into a snapshot
// (up to StateManager.storeState, where the hidden handler name leaves eventHandler null); then the rules
// the evaluation rests on: conditions, rollout stages, the visitors, and the snapshot's enroll/unenroll reasons.
// Each enrollment's bucket comes from its experiment's hash config, whose ExperimentConfig.computeBucket gives
// none here: the tests that need a variant chosen force it (the id set that StateManager.track takes).
@RunWith(RobolectricTestRunner.class)
public class EvaluateExperimentsTest {
    /**
     * 1 << 30 is 1073741824, handed to every hand-built Enrollment.
     */
    private static final int ALL = 1 << 30;
    // An experiment's hash config; its hash conditions are read under a hidden key, so it has none.
    private static final String HASH = "{kind:'experiment'}";

    @Test
    public void metadataRunsThroughTheChainToTheSnapshot() throws Exception {
        ApptimizeSession session = start();
        // before any metadata: an update with no task after it only warns
        session.stateManager.update(null, new HashSet<Long>(), true, null, null);
        final List<EventItem> styles = new ArrayList<EventItem>();
        // The style sink is replaced by a list, so the test sees which style items the evaluation
        // hands on.
        session.viewStyles = new StyleSink() {
            @Override
            public void accept(List<EventItem> items) {
                styles.addAll(items);
            }
        };
        final int[] told = {0};
        // Counts change notifications to the session's listeners.
        session.addListener(new SessionChangeListener() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });
        // Event clock 5, one group item, two enrollments of experiment 1 under group key k1 with
        // different color variables and event items (the first also with a style), and a variable
        // group, id 7 and key k9, holding size = 3.
        String first = "{eventClock:5,sampling:'s',groups:[{value:" + item("g") + "}],children:["
                + enrollment(11, 1, "k1", HASH + "," + variable("color", "'red'") + ",{kind:'event',item:" + item("a")
                + "},{kind:'style',style:" + item("s") + "}")
                + "," + enrollment(12, 1, "k1", HASH + "," + variable("color", "'blue'") + ",{kind:'event',item:" + item("b") + "}")
                + ",{kind:'variableGroup',id:7,key:'k9',variables:[{name:'size',value:3}]}]}";
        // PreprocessTask (no sources) -> MetaDataApplyTask -> applyNewMetadata -> the visitors -> storeState
        ExperimentSnapshot snapshot = evaluate(session, first);
        // each variant's hash config logs (ExperimentConfig.computeBucket) and gives no bucket: no variant is chosen
        assertEquals(2, ShadowLog.getLogsForTag("ExperimentConfig").size());
        // With no variant chosen there are no ids, yet the variable group's size still comes
        // through with the group's id 7 as its version, and both enrollment names are listed.
        assertTrue(snapshot.getIds().isEmpty());
        assertEquals(Collections.singletonMap("size", (Variant) new GroupVariable("size", 3)), snapshot.getVariablesByKey());
        assertEquals(Collections.singletonMap("size", 7L), snapshot.getVersions());
        assertEquals(new HashSet<String>(Arrays.asList("v11", "v12")), snapshot.getNames());
        assertEquals("g", names(snapshot.getExperiments()));
        // With no enrollment chosen, no style item reaches the sink.
        assertEquals("", names(styles));
        assertEquals(5, session.getExperimentState().getNode().getEventClock());
        // Listeners were not told of this first evaluation.
        assertEquals(0, told[0]);

        // The same metadata again is not evaluated again, and the caller's task runs (not so at the stop).
        ExperimentBranch same = ExperimentBranch.parse(new JSONObject(first), session.config);
        new MetaDataFetchTask(session, same, "hash", null, false).run();
        settle();
        // The very same snapshot object is kept, and told rising to 1 shows the listeners were
        // told although nothing was evaluated again.
        assertSame(snapshot, session.getExperimentSnapshot());
        assertEquals(1, told[0]);

        // A new fact of the user evaluates the stored metadata again: BatchTask -> ProcessMetaDataTask.
        NullPointerException stop = assertThrows(NullPointerException.class, new org.junit.function.ThrowingRunnable() {
            @Override
            public void run() {
                Apptimize.setCustomerUserId("customer");
            }
        });
        // The top frame names storeState, so the new evaluation got that far.
        assertEquals("storeState", stop.getStackTrace()[0].getMethodName());
        assertNotSame(snapshot, session.getExperimentSnapshot());
        // the walk ran again with the customer's id (StateManager.userId, which buildRequest hands to the walk)
        assertEquals(4, ShadowLog.getLogsForTag("ExperimentConfig").size());
        // userId is private, so it is read by reflection.
        Field userId = StateManager.class.getDeclaredField("userId");
        userId.setAccessible(true);
        assertEquals("customer", userId.get(session.stateManager));
    }

    @Test
    public void snapshotChangesGiveEnrollAndUnenrollReasons() throws Exception {
        ApptimizeSession session = start();
        // Five enrollments across four experiments, with 11, 21, 31 and 41 forced, so the first
        // snapshot holds one chosen variant per experiment.
        ExperimentSnapshot before = evaluate(session, "{eventClock:5,children:["
                + enrollment(11, 1, "k1", "") + "," + enrollment(12, 1, "k1", "") + ","
                + enrollment(21, 2, "k2", "") + "," + enrollment(31, 3, "k3", "") + ","
                + enrollment(41, 4, "k4", "") + "]}", 11L, 21L, 31L, 41L);
        // the user moves to the other variant of experiment 1, 2 ends, 3's winner is set for all, 4 drops the user,
        // 5 starts
        ExperimentSnapshot after = evaluate(session, "{eventClock:6,children:["
                + enrollment(11, 1, "k1", "") + "," + enrollment(12, 1, "k1", "") + ","
                + enrollment(41, 4, "k4", "") + "," + enrollment(51, 5, "k5", "")
                + ",{kind:'variableGroup',id:8,key:'k3',variables:[{name:'winner',value:1}]}]}", 12L, 51L);
        final Map<Long, String> events = new TreeMap<Long, String>();
        // reconcile compares the two snapshots and calls back once per changed enrollment; a
        // TreeMap keyed by id makes the comparison independent of callback order.
        ExperimentSnapshot.reconcile(before, after, new ExperimentChange() {
            @Override
            public void onEnrolled(Enrollment enrollment) {
                events.put(enrollment.getId(), "enrolled");
            }

            @Override
            public void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
                events.put(enrollment.getId(), reason.name());
            }
        });
        Map<Long, String> expected = new TreeMap<Long, String>();
        expected.put(11L, "VARIANT_CHANGED");
        expected.put(12L, "enrolled");
        expected.put(21L, "EXPERIMENT_STOPPED");
        expected.put(31L, "EXPERIMENT_WINNER_SELECTED");
        expected.put(41L, "OTHER");
        expected.put(51L, "enrolled");
        assertEquals(expected, events);
    }

    @Test
    public void conditionsAreTrueFalseOrUndefined() throws Exception {
        // A number, a mixed-case string and a dotted version string; "p" is the only property the
        // source knows.
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("age", 30);
        attributes.put("color", "Red");
        attributes.put("version", "4.10.2");
        final Map<String, Object> properties = Collections.<String, Object>singletonMap("p", "x");
        // The list beta, x is what the groups key reads below: INTERSECTS with beta is true, with
        // gamma false.
        EvaluationContext context = new EvaluationContext("u", null, attributes, "u", Arrays.asList("beta", "x"),
                new PropertySource() {
                    @Override
                    public boolean hasKey(String key) {
                        return properties.containsKey(key);
                    }

                    @Override
                    public Object getValue(String key) {
                        return properties.get(key);
                    }
                }, new HashMap<String, Object>(), 1);
        // The operand "18" is a string, yet it compares as a number with age 30 and gives true.
        Condition yes = condition(new ConfigValue("age"), Operator.GREATER_THAN, "18");
        Condition no = condition(new ConfigValue("age"), Operator.LESS_THAN, 18);
        // An attribute the context lacks gives undefined, a null result, not false.
        Condition unknown = condition(new ConfigValue("missing"), Operator.EQUALS, "x");
        // Each pair is a condition and its expected result: TRUE, FALSE or null for undefined.
        // EQUALS on color ignores case, so "red" matches "Red"; IN_LIST with a null and no match
        // is undefined, with a match true. AND is false as soon as one child is false and OR true
        // as soon as one is true, even beside an undefined child; otherwise undefined spreads, and
        // an AND with no children is undefined.
        Object[][] cases = {
                {yes, true}, {no, false}, {unknown, null},
                {condition(new ConfigValue("color"), Operator.EQUALS, "red"), true},
                {condition(new ConfigValue("color"), Operator.NOT_MATCHES, "r.d"), false},
                {condition(new ConfigValue("color"), Operator.IN_LIST, Arrays.asList(null, "blue")), null},
                {condition(new ConfigValue("color"), Operator.IN_LIST, Arrays.asList(null, "RED")), true},
                {condition(new ConfigValue("color"), Operator.NOT_IN_LIST, Arrays.asList("blue")), true},
                {condition(new StoredValueKey("groups", null), Operator.INTERSECTS, Collections.singleton("beta")), true},
                {condition(new StoredValueKey("groups", null), Operator.INTERSECTS, Collections.singleton("gamma")), false},
                {condition(null, Operator.EXISTS, "p"), true},
                {condition(null, Operator.NOT_EXISTS, "p"), false},
                // versions compare by the hidden number pattern (Condition.numberPattern): undefined
                {condition(new ConfigValue("version"), Operator.GREATER_THAN, "4.9"), null},
                {composite(Operator.AND, yes, yes), true},
                {composite(Operator.AND, yes, unknown), null},
                {composite(Operator.AND, no, unknown), false},
                {composite(Operator.OR, unknown, yes), true},
                {composite(Operator.OR, no, unknown), null},
                {composite(Operator.NOT, no), true},
                {composite(Operator.NOT, unknown), null},
                {composite(Operator.IS_UNDEFINED, unknown), true},
                {composite(Operator.IS_DEFINED, no), true},
                {composite(Operator.AND), null},
                {composite(Operator.OR, composite(Operator.AND, yes, no), composite(Operator.NOT, unknown)), null},
        };
        for (int i = 0; i < cases.length; i++) {
            // The index in the message points to the failing case.
            assertEquals("case " + i, cases[i][1], ((Condition) cases[i][0]).evaluate(context));
        }
        // A node is excluded unless all its conditions are true: undefined excludes it.
        assertTrue(StateManager.allMatch(null, context));
        assertFalse(StateManager.allMatch(Arrays.asList(yes, unknown), context));
    }

    @Test
    public void rolloutStageComesFromTheStoredValueElseFromSampling() {
        // A well-formed UUID as the device id; "not a uuid" below shows what a malformed one does.
        String uuid = "123e4567-e89b-12d3-a456-426614174000";
        try {
            // The static debug switch forces the stage; it is reset in finally so later tests are
            // not affected.
            DebugSwitches.forcedRolloutStage = RolloutStage.SUSPENDED;
            Rollout.initialize(RuntimeEnvironment.getApplication(), uuid, policy(false, true));
            assertTrue(Rollout.isSuspended());
            // The forced SUSPENDED stage reads back as value 5.
            assertEquals(5, Rollout.currentValue());
            // without a device id the stage stays initial, stored or not
            Rollout.initialize(RuntimeEnvironment.getApplication(), "not a uuid", policy(false, true));
            assertEquals(RolloutStage.INITIAL.getValue(), Rollout.currentValue());
            // nothing stored (the stage file's hidden name gives no value): the sample decides
            DebugSwitches.forcedRolloutStage = RolloutStage.NONE;
            Rollout.initialize(RuntimeEnvironment.getApplication(), uuid, policy(false, true));
            assertTrue(Rollout.isActive());
            assertFalse(Rollout.isPending());
            // With nothing stored the policy decides: time interval on gave active above, time
            // interval off leaves the stage initial, and fixed value on gives enabled.
            Rollout.initialize(RuntimeEnvironment.getApplication(), uuid, policy(false, false));
            assertEquals(RolloutStage.INITIAL.getValue(), Rollout.currentValue());
            Rollout.initialize(RuntimeEnvironment.getApplication(), uuid, policy(true, true));
            assertEquals(RolloutStage.ENABLED.getValue(), Rollout.currentValue());
        } finally {
            DebugSwitches.forcedRolloutStage = RolloutStage.NONE;
        }
    }

    @Test
    public void visitorsWalkCollectAndChoose() throws Exception {
        Condition no = condition(new ConfigValue("age"), Operator.LESS_THAN, 18);
        // One plain enrollment, one excluded by age < 18, and one nested under an expression with
        // that same excluding condition.
        Enrollment in = enrollment(1, Collections.<Condition>emptyList());
        Enrollment excluded = enrollment(2, Collections.singletonList(no));
        Enrollment nested = enrollment(3, Collections.<Condition>emptyList());
        VariableGroup group = new VariableGroup(7, "k", Collections.<Condition>emptyList(),
                Collections.singletonList(new GroupVariable("v", 1)), Collections.<TargetingRule>emptyList());
        // The nested enrollment sits one level down, inside the Expression; the variable group
        // sits beside the enrollments.
        ExperimentBranch branch = new ExperimentBranch(1, "", Collections.<Condition>emptyList(),
                Collections.<Group>emptyList(), Arrays.<Evaluable>asList(in, excluded,
                new Expression(Collections.singletonList(no), Collections.<Evaluable>singletonList(nested)), group));
        // VariantCollector (an AcceptAllVisitor) finds the enrollments and groups at any depth
        assertEquals(Arrays.asList(in, excluded, nested), branch.getEnrollments());
        assertEquals(Collections.singletonList(group), branch.getVariableGroups());

        // KeyCollector: the enrollments the context does not exclude, or with forced ids only the forced ones
        EvaluationContext context = new EvaluationContext("u", null, Collections.<String, Object>singletonMap("age", 30),
                "u", null, null, null, 1);
        // collectKeys is private and static, so it is called by reflection with a null receiver.
        Method collectKeys = StateManager.class.getDeclaredMethod("collectKeys", ExperimentBranch.class, Set.class,
                EvaluationContext.class);
        collectKeys.setAccessible(true);
        // With no forced ids, the excluded enrollment and the one under the false expression drop
        // out, leaving v1; forcing id 3 gives only v3, even though its expression's condition is
        // false.
        assertEquals(Collections.singleton("v1"), collectKeys.invoke(null, branch, new HashSet<Long>(), context));
        assertEquals(Collections.singleton("v3"), collectKeys.invoke(null, branch, Collections.singleton(3L), context));

        // EitherVisitor accepts when either does, and asks the second only when the first refuses
        final List<Evaluable> asked = new ArrayList<Evaluable>();
        // Refuses every node and records each one it is asked about.
        EventFilter refuse = new EvaluableVisitorAdapter() {
            @Override
            public boolean visitEvaluable(Evaluable node) {
                asked.add(node);
                return false;
            }
        };
        assertTrue(in.accept(new EitherVisitor(new AcceptAllVisitor(), refuse)));
        assertTrue(asked.isEmpty());
        assertTrue(in.accept(new EitherVisitor(refuse, new AcceptAllVisitor())));
        assertFalse(in.accept(new EitherVisitor(refuse, refuse)));
        // Three asks: one when refuse came first and accept second, two when both were refuse; a
        // refuse placed after accept was never asked.
        assertEquals(3, asked.size());
        // FalseFilter refuses every node of a condition expression
        FalseFilter none = new FalseFilter();
        // Each null cast picks one accepts overload, and every one must return false.
        assertFalse(none.accepts((ConditionNode) null) || none.accepts((ComparisonNode) null)
                || none.accepts((LogicalNode) null) || none.accepts((ListNode) null) || none.accepts((ValueNode) null)
                || none.accepts((PropertyNode) null) || none.accepts((ConstantNode) null)
                || none.accepts((NegationNode) null));
    }

    /**
     * Sets up the library and returns its session once background work has settled.
     */
    private static ApptimizeSession start() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "appkey");
        settle(); // the first refresh (nothing is fetched here) ends first
        return Apptimize.session;
    }

    // Hands metadata to the session as the config store does, or with the given variants forced to the session's
    // StateManager (as the session does, with a forced id set); the evaluation stops at StateManager.storeState.
    static ExperimentSnapshot evaluate(final ApptimizeSession session, String json, Long... forced) throws Exception {
        // Parsed with the session's config, as a fetch would parse it.
        final ExperimentBranch branch = ExperimentBranch.parse(new JSONObject(json), session.config);
        final Set<Long> ids = new HashSet<Long>(Arrays.asList(forced));
        NullPointerException stop = assertThrows(NullPointerException.class, new org.junit.function.ThrowingRunnable() {
            @Override
            public void run() {
                if (ids.isEmpty()) {
                    new MetaDataFetchTask(session, branch, "hash", null, false).run();
                } else {
                    // track receives an empty update with -1 as its last value, the forced ids,
                    // the session's evaluation context and an ExperimentsPostTask for the session.
                    session.stateManager.track(branch, session.getUserId(), null, new Update(
                            new HashMap<Long, EnrollmentState>(), new ArrayList<EnrollmentState>(), -1L), ids, true,
                            session.evaluationContext(), new ExperimentsPostTask(session));
                }
            }
        });
        // Checking the top frame makes any other NullPointerException fail the test instead of
        // passing as the expected stop.
        assertEquals("storeState", stop.getStackTrace()[0].getMethodName());
        settle();
        return session.getExperimentSnapshot();
    }

    static void settle() throws Exception {
        // Waits up to five seconds (500 sleeps of 10 ms) for the worker pool to have no active or
        // queued task, then for a no-op on the background executor, then idles the main looper, so
        // work handed from the pool on to the background and the main thread gets to run.
        for (int i = 0; i < 500 && ThreadPools.workerPool.getActiveCount() + ThreadPools.workerPool.getQueue().size() > 0; i++) {
            Thread.sleep(10);
        }
        ThreadPools.BACKGROUND.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String enrollment(long id, long experiment, String key, String children) {
        // Relaxed JSON the parser accepts, with unquoted keys and single quotes; the enrollment's
        // name is "v" plus its id, which the name assertions rely on.
        return "{kind:'enrollment',id:" + id + ",experimentId:" + experiment + ",name:'v" + id + "',groupKey:'" + key
                + "',children:[" + children + "]}";
    }

    private static Enrollment enrollment(long id, List<Condition> conditions) {
        // The id is passed as both of the first two values, the name is "v" plus the id, and there
        // are no children.
        return new Enrollment(id, id, "v" + id, null, null, null, null, 0, ALL, conditions,
                Collections.<Evaluable>emptyList());
    }

    private static String variable(String name, String value) {
        return "{kind:'variable',name:'" + name + "',value:" + value + "}";
    }

    private static String item(String name) {
        // One named descriptor and an empty path, enough for names() to read back.
        return "{descriptors:[{name:'" + name + "'}],path:[]}";
    }

    private static String names(List<EventItem> items) {
        // Joins each item's first descriptor name, so items g and s give "gs" and no items give
        // "".
        StringBuilder result = new StringBuilder();
        for (EventItem item : items) {
            result.append(item.toJson().getJSONArray("descriptors").getJSONObject(0).getString("name"));
        }
        return result.toString();
    }

    private static Condition condition(Accessor accessor, Operator operator, Object operand) throws Exception {
        Constructor<Condition> constructor = Condition.class.getDeclaredConstructor(ValueType.class, Accessor.class,
                Operator.class, Object.class, ConfigProvider.class);
        constructor.setAccessible(true);
        // The value type comes from Condition.typeForOperator, and the ConfigProvider is null.
        return constructor.newInstance(Condition.typeForOperator(operator), accessor, operator, operand, null);
    }

    private static Condition composite(Operator operator, Condition... children) throws Exception {
        // A composite is a condition with no accessor whose operand is the list of child
        // conditions.
        return condition(null, operator, Arrays.asList(children));
    }

    private static SamplingPolicy policy(final boolean fixed, final boolean timeInterval) {
        // A policy fixed to the two answers the rollout test varies.
        return new SamplingPolicy() {
            @Override
            public boolean useFixedRolloutValue() {
                return fixed;
            }

            @Override
            public boolean useTimeIntervalRollout() {
                return timeInterval;
            }
        };
    }
}
