/*
 * A leaf node: getChildren is always empty, and accept hands the node itself to the filter's
 * accepts. fromJson and toJson read and write the same shape, kind "style" plus the style item
 * under "style".
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A style of the experiment tree: a visual change that the view layer applies while its enrollment is
// selected (collected into StateManager's style sink).
class StyleOverride implements Evaluable {
    static final String KIND_STYLE = "style";
    private static final String STYLE = "style";
    private final EventItem style;

    StyleOverride(EventItem style) {
        this.style = style;
    }

    static StyleOverride fromJson(JSONObject json) {
        // Wraps the "style" object in a one-element array to reuse EventItem.fromJson, then takes
        // its first item. getJSONObject throws if the key is missing or is not an object.
        return new StyleOverride(EventItem.fromJson(new JSONArray().put(json.getJSONObject(STYLE))).get(0));
    }

    EventItem getStyle() {
        return style;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put(TreeVariable.KIND, KIND_STYLE).put(STYLE, style.toJson());
    }
}
