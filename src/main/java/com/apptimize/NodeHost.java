/*
 * Gives callers state, path and JSON in the same way for a RootNode or a view's node.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A parent in a tracked view tree (a RootNode or a view's node): its visual state, the path of
// components that leads to it, and its JSON for the editor.
interface NodeHost {
    ViewState getState();

    List<MapWrapper> collectRules();

    JSONObject toJson();
}
