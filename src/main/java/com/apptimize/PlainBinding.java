/*
 * Wraps one Android view, held weakly, as a node in a tree built through a ViewTracker, and keeps
 * its parent host, its child index and its child nodes. refresh derives a ViewState from the
 * parent's state plus a rule made from the view's class and index. It then refreshes the children,
 * records the state's events and installs a property sync task on the view. apply schedules
 * captured original property values back onto the view, and onPropertySet reacts to setter calls
 * by scheduling a capture and refreshing. toJson serializes the view's geometry, rules, traits and
 * properties together with its children's JSON.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object of this class represents a view in a hierarchy.
 */
public class PlainBinding implements ViewNode {
    /**
     * Creates or reuses child nodes in collectChildren; the constructor also takes the registry,
     * dispatcher and recorder from it.
     */
    private final ViewTracker factory;

    final PropertyRegistry registry;
    private final Dispatcher dispatcher;
    /**
     * Parent node whose state and rule list are the base for this node's own; update replaces it
     * unless the node is locked.
     */
    private NodeHost host;
    private List<Binding> bindings;
    /**
     * Position among the parent view's children, fed into createRule so siblings of the same class
     * get different rules.
     */
    private Integer index;
    private List<ViewNode> children;

    private final SessionForwarder recorder;
    /**
     * Property values keyed by binding, shared with the resolver built in buildState; apply writes
     * them back onto the view, and fillValues reports them instead of the registry's value.
     */
    Map<ViewBinding<?, ?, ?>, Object> originalValues;
    /**
     * Set by lock and never cleared here; once set, update keeps host and index, and apply does
     * nothing unless forced.
     */
    private boolean locked;
    /**
     * Weak so the node does not keep the view alive; each method that needs the view returns an
     * empty result or stops when it is gone.
     */
    private final WeakReference<View> viewRef;

    /**
     * Version of the last state applied in applyState.
     */
    private Integer version;

    ViewState state;

    private static final String[] STRINGS;

    static final String TAG;

    // Decodes the obfuscated string table.
    static {
        String[] strings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        for (int n = 0; n < strings.length; n++) {
            char[] chars = strings[n].toCharArray();
            for (int c = 0; c < chars.length; c++) {
                int mask;
                // The mask cycles with the character's position modulo five.
                switch (c % 5) {
                    case 0:
                        mask = 100;
                        break;
                    case 1:
                        mask = 68;
                        break;
                    case 2:
                        mask = 33;
                        break;
                    case 3:
                        mask = 115;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[c] = (char) (chars[c] ^ mask);
            }
            strings[n] = new String(chars).intern();
        }
        STRINGS = strings;
        TAG = PlainBinding.class.getSimpleName();
    }

    /**
     * While true, onPropertySet ignores setter calls; applyOverrides sets it for its duration.
     */
    boolean applying = false;
    /**
     * Bindings whose onPropertySet handling is running, so a repeated call for the same binding
     * during that handling returns at once instead of recursing.
     */
    private Set<ViewBinding<?, ?, ?>> inProgress = new HashSet<>();

    public PlainBinding(View view, final NodeHost host, final Integer i,
                        final ViewTracker tracker) {
        if (ViewTracker.debugMode) {
            TaskRequest.count++;
        }
        locked = false;
        version = null;
        bindings = new ArrayList<Binding>();
        applying = false;
        inProgress = new HashSet<>();
        viewRef = new WeakReference<View>(view);
        this.host = host;
        this.index = i;
        originalValues = new HashMap<ViewBinding<?, ?, ?>, Object>();
        this.factory = tracker;
        registry = tracker.getPropertyRegistry();
        dispatcher = tracker.getDispatcher();
        recorder = tracker.getRecorder();
        children = new ArrayList<>();
        state = ViewState.empty();
    }

    @Override
    public void attach() {
        // refresh runs before children are collected, so this first refresh passes over the empty
        // list from the constructor; only later refreshes reach the children.
        refresh();
        children = collectChildren();
    }

    @Override
    public void update(final NodeHost host, final Integer i) {
        // A locked node keeps its position but still recomputes its state.
        if (!locked) {
            this.host = host;
            this.index = i;
        }
        refresh();
    }

    @Override
    public void lock() {
        locked = true;
    }

    /**
     * Returns an empty state when the view is gone; otherwise it extends the parent's state with
     * this node's rule and a resolver that reads the view's properties against originalValues.
     */
    private ViewState buildState() {
        final View view = viewRef.get();
        if (view == null) {
            return ViewState.empty();
        }
        return host.getState().derive(createRule(view),
                new ViewPropertyResolver(registry, view, originalValues));
    }

    @Override
    public void refresh() {
        applyState(buildState());
    }

    private void applyState(final ViewState newState) {
        // When both states are empty nothing is logged, refreshed or reinstalled, and bindings and
        // version keep their old values.
        if (this.state.isEmpty() && newState.isEmpty()) {
            return;
        }

        DiagnosticLog.logWithStack(STRINGS[11] + this.index + STRINGS[10] + state.getEvents().size(), viewRef.get());
        // Assigned before the children refresh because each child built in collectChildren has
        // this node as host and derives its state from host.getState().
        state = newState;
        for (ViewNode child : children) {
            child.refresh();
            if (ViewTracker.debugMode) {
                break;
            }
        }

        for (StateEvent event : state.getEvents()) {
            DiagnosticLog.logValue(STRINGS[12], event);
            recorder.record(event.getEvent());
            if (ViewTracker.debugMode) {
                break;
            }
        }
        // Read later by firePrimaryBindings and fireSecondaryBindings.
        bindings = state.getBindings();
        installListener();
        version = newState.getVersion();
    }

    @Override
    public JSONObject toJson() {
        return buildJson();
    }

    /**
     * Only children accepted by factory.isNotOfType get nodes, but the index passed is the
     * position in the ViewGroup, counting skipped ones: with children A skipped and B kept, B gets
     * index 1. A view that is not a ViewGroup, or is gone, yields an empty list.
     */
    protected List<ViewNode> collectChildren() {
        final List<ViewNode> list = new ArrayList<ViewNode>();
        final View view = viewRef.get();
        if (view == null) {
            return list;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                if (factory.isNotOfType(vg.getChildAt(i)) || ViewTracker.debugMode) {
                    list.add(factory.getOrCreateBinding(vg.getChildAt(i), this, i));
                }
                if (ViewTracker.debugMode) {
                    break;
                }
            }
        }
        return list;
    }

    @Override
    public void rebuildChildren() {
        final List<ViewNode> oldChildrenView = this.children;

        // The old list is kept so the nodes no longer reached from the new tree can be handled
        // below.
        this.children = collectChildren();

        final Set<NodeHost> oldChildren = new HashSet<NodeHost>();
        // Gathers every descendant of the new child list; an old child found in this set skips its
        // own applyAll, while one missing from it gets its original values scheduled again.
        collectInto(oldChildren);

        for (ViewNode childNode : oldChildrenView) {
            childNode.apply(false, oldChildren);
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }

    @Override
    public void collectInto(final Set<NodeHost> children) {
        // Depth first: each child is added before its own descendants.
        for (ViewNode childNode : this.children) {
            children.add(childNode);
            childNode.collectInto(children);

            if (ViewTracker.debugMode) {
                break;
            }
        }
    }

    private JSONObject buildJson() {
        // Notified even when the view is gone and an empty object is returned.
        dispatcher.notifySerializing();
        final View view = viewRef.get();
        if (view == null) {
            return new JSONObject();
        }
        final JSONObject jsonBinding = describeView(view);
        final JSONArray jsonChildren = new JSONArray();
        final JSONArray jsonProperties = registry.describeProperties(view);
        // Must run before the properties are stored so the JSON carries the filled-in values.
        fillValues(view, jsonProperties);
        if (jsonProperties.length() == 0) {
            Logger.d(TAG, STRINGS[1] + view.getClass().getName());
        }
        for (NodeHost child : children) {
            jsonChildren.put(child.toJson());
            if (ViewTracker.debugMode) {
                break;
            }
        }
        jsonBinding.put(STRINGS[2], jsonChildren);
        jsonBinding.put(STRINGS[3], jsonProperties);

        return jsonBinding;
    }

    private void fillValues(final View view, final JSONArray jsonProperties) {
        // For each described property, the binding is found by its name field, and a value field
        // gets the captured original when one exists or else the property's own current value.
        for (int i = 0; i < jsonProperties.length(); i++) {
            final JSONObject p = jsonProperties.getJSONObject(i);

            final ViewBinding<?, ?, ?> overriden = registry.findProperty(view, p.getString(STRINGS[15]));

            final Object value;
            if (originalValues.containsKey(overriden) && !ViewTracker.debugMode) {
                value = originalValues.get(overriden);
            } else {
                value = p.get(STRINGS[14]);
            }

            p.put(STRINGS[13], value);
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<MapWrapper> collectRules() {
        final View view = viewRef.get();
        if (view == null) {
            return new ArrayList<MapWrapper>();
        }
        final List<MapWrapper> rules = host.collectRules();
        rules.add(createRule(view));
        return rules;
    }

    protected MapWrapper createRule(final View view) {
        // The rule combines the view class, a fixed key and the sibling index, and comes from
        // WrapperCache.
        return WrapperCache.getOrCreate(view.getClass(), STRINGS[5], index);
    }

    private JSONObject describeView(View view) {
        // The offset is added to left and top below so positions are not just relative to the
        // direct parent.
        final Point offset = ViewGeometry.getOffset(view);
        final JSONObject jsonBinding = new JSONObject();

        if (DebugSwitches.logViewStrings) {
            jsonBinding.put(STRINGS[21], JSONObject.quote(view.toString()));
        }

        jsonBinding.put(STRINGS[19], view.getLeft() + offset.x);
        jsonBinding.put(STRINGS[24], view.getClass().getName());
        // Each serialized node walks up to the root again here to list its rules.
        final List<MapWrapper> usedRules = collectRules();
        jsonBinding.put(STRINGS[17], MapWrapper.toJsonArray(usedRules));

        jsonBinding.put(STRINGS[26], getTraits(view));
        jsonBinding.put(STRINGS[25], wrapView(view));
        jsonBinding.put(STRINGS[23], view.getWidth());
        jsonBinding.put(STRINGS[20], view.getTop() + offset.y);
        jsonBinding.put(STRINGS[22], view.getHeight());
        jsonBinding.put(STRINGS[16], ViewGeometry.describe(view));
        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            jsonBinding.put(STRINGS[18], ViewGroups.describe(viewGroup));
        }
        return jsonBinding;
    }

    private JSONObject wrapView(final View view) {
        return new ScrollPositionJson(this, view);
    }

    protected JSONArray getTraits(final View view) {
        // Clickability is the only trait checked, so the array holds at most one entry.
        final JSONArray traits = new JSONArray();
        if (view.isClickable()) {
            traits.put(STRINGS[0]);
        }
        return traits;
    }

    @Override
    public void apply(final boolean force, Set<NodeHost> seen) {
        if (locked && !force) {
            return;
        }

        if (!seen.contains(this)) {
            applyAll();
        }
        for (ViewNode child : children) {
            child.apply(false, seen);
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }

    private void applyAll() {
        // An empty exclusion set means every captured property is considered.
        applyOverrides(Collections.<ViewBinding>emptySet());
    }

    private void applyOverrides(final Collection<ViewBinding> exceptProperties) {
        dispatcher.notifyApplying();
        final View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The old flag is saved and restored in finally so a nested call does not clear it early
        // and an exception does not leave it set.
        final boolean oldApplying = applying;
        applying = true;
        try {
            if (!originalValues.isEmpty()) {
                for (Map.Entry<ViewBinding<?, ?, ?>, Object> entry : originalValues.entrySet()) {
                    final ViewBinding<?, ?, ?> viewBinding = entry.getKey();
                    if (exceptProperties.contains(viewBinding) && !ViewTracker.debugMode) {
                        continue;
                    }
                    // If reading the current value fails, the flag stays true and the original
                    // value is scheduled anyway.
                    boolean differentFromDefault = true;
                    try {
                        final Object currentValue = viewBinding.getValue(view);
                        // A task is scheduled only when the values differ: original 1.0 with
                        // current 1.0 schedules nothing, while current 2.0 schedules writing 1.0
                        // back.
                        differentFromDefault = !JsonMaps.valuesEqual(currentValue, entry.getValue());
                    } catch (PropertyException e) {
                        Logger.logException(TAG, STRINGS[9] + viewBinding.getPropertyName(), e);
                    } catch (JSONException e) {
                        Logger.logException(TAG, STRINGS[8] + viewBinding.getPropertyName(), e);
                    }

                    if (differentFromDefault) {
                        dispatcher.schedule(view, new PropertyValueTask(this, viewBinding, view, entry.getValue()));
                    }
                    if (ViewTracker.debugMode) {
                        break;
                    }
                }
            }
        } finally {
            applying = oldApplying;
        }
    }

    // the properties the node's state sets now: every other one gets its captured original value back
    static void setTrackedProperties(PlainBinding binding, Set<ViewBinding> properties) {
        binding.applyOverrides(properties);
    }

    private void scheduleOverride(final ViewBinding viewBinding) {
        // Captures must start on the main thread; any other thread gets an IllegalStateException.
        if (!DeviceInfoUtils.isOnMainThread()) {
            throw new IllegalStateException(STRINGS[4]);
        }
        // Only bindings that already have an entry in originalValues get a capture task.
        if (!originalValues.containsKey(viewBinding)) {
            return;
        }
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.execute(new CapturePropertyTask(this, viewBinding, view));
    }

    private void installListener() {
        final View view = viewRef.get();
        if (view == null) {
            return;
        }
        dispatcher.install(view, new ViewPropertySyncTask(this, view));
    }

    @Override
    public void onPropertySet(final ViewBinding binding, Method originalSetter) {
        if (applying || inProgress.contains(binding)) {
            return;
        }

        try {
            // Added inside try so finally removes it even when scheduleOverride throws off the
            // main thread.
            inProgress.add(binding);

            if (DebugSwitches.hookTracing) {
                HookTracer.trace(binding, originalSetter);
            }
            scheduleOverride(binding);
            // Recomputes the state after the property change so events and bindings follow the new
            // value.
            refresh();
        } finally {
            inProgress.remove(binding);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void fireSecondaryBindings() {
        // Records the event of each binding whose type equals a fixed key; firePrimaryBindings
        // does the same with a different key.
        for (Binding binding : bindings) {
            if (binding.getType().equals(STRINGS[7])) {
                recorder.record(binding.getEvent());
            }
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }

    @Override
    public void firePrimaryBindings() {
        for (Binding binding : bindings) {
            if (binding.getType().equals(STRINGS[6])) {
                recorder.record(binding.getEvent());
            }
            if (ViewTracker.debugMode) {
                break;
            }
        }
    }
}
