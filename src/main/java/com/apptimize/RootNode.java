/*
 * Wraps one tracked view tree for the view tracker. A factory picks the path component for its
 * kind of root, and the constructor derives the root's ViewState from the session state with that
 * component and binds the root view through the ViewTracker. applyStyles and attach derive that
 * state again and refresh the bound tree, and rebuild binds it again after views were added or
 * removed. When the root view is null no node is bound, and then toJson gives an empty object and
 * rebuild returns at once.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// The root of one tracked view tree (an activity's window, a popup window or an object's view):
// its path components, the state derived for it from the session, and the node of its root view.
class RootNode implements NodeHost {
    /**
     * Holds exactly one component at index 0: the constructor adds it and attach only replaces it,
     * so every derive call reads paths.get(0).
     */
    private final List<MapWrapper> paths = new ArrayList<MapWrapper>();
    /**
     * The last session state handed in, kept so that attach can derive again from it without the
     * caller passing it.
     */
    private ViewState session;
    private ViewState state;
    private final ViewNode node;

    private RootNode(View root, MapWrapper component, ViewState session, ViewTracker tracker) {
        paths.add(component);
        this.session = session;
        state = session.derive(component, null);
        // A null root view leaves node null; every use of node below checks for that.
        node = root != null ? tracker.getOrCreateBinding(root, this, null) : null;
    }

    static RootNode forActivity(Activity activity, ViewState session, ViewTracker tracker) {
        return new RootNode(ActivityViews.getRootView(activity),
                PathComponents.describe(ActivityViewTracker.strings[5], activity.getClass(), null), session, tracker);
    }

    static RootNode forView(Popup popup, Activity activity, View view, ViewState session, ViewTracker tracker) {
        // The component describes the popup target's class together with the activity's class, so
        // the same popup in two activities gets two different components.
        return new RootNode(view, PathComponents.describe(ActivityViewTracker.strings[4],
                popup.getTarget().getClass(), activity.getClass()), session, tracker);
    }

    static RootNode forObject(Object object, View view, Integer position, ViewState session, ViewTracker tracker) {
        // The object's position, which may be null, is part of the component, so the same class at
        // two positions gets two components.
        return new RootNode(view, PathComponents.describeIndexed(ActivityViewTracker.strings[3],
                object.getClass(), null, position), session, tracker);
    }

    /**
     * Returns the live list, unlike collectRules, which hands out a copy that callers may change.
     */
    List<MapWrapper> getPaths() {
        return paths;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<MapWrapper> collectRules() {
        return new ArrayList<MapWrapper>(paths);
    }

    @Override
    public JSONObject toJson() {
        return node != null ? node.toJson() : new JSONObject();
    }

    // derives the root's state from the session state again and passes it down the tree
    void applyStyles(ViewState session) {
        this.session = session;
        // The state is derived from the new session state before the refresh, so the tree's nodes
        // read the updated root state.
        state = session.derive(paths.get(0), null);
        if (node != null) {
            node.refresh();
        }
    }

    // the object moved (e.g. to another page): it gets the new component and its tree a new state
    void attach(MapWrapper component, GroupHook groupHook) {
        paths.set(0, component);
        // Deriving again with the stored session makes the new component take effect.
        applyStyles(session);
    }

    // binds the views added to the tree since it was built and drops the ones removed
    void rebuild() {
        if (node == null) {
            return;
        }
        // The nodes are gathered before any rebuild, so the loop below visits the tree as it
        // stood; each gathered node must be a ViewNode, since the loop casts it.
        Set<NodeHost> nodes = new HashSet<NodeHost>();
        node.collectInto(nodes);
        node.rebuildChildren();
        for (NodeHost child : nodes) {
            ((ViewNode) child).rebuildChildren();
        }
    }
}
