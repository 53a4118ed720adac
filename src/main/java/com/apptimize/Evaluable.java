/*
 * accept lets an EventFilter decide on a node, getChildren lets walks descend into it, and toJson
 * serializes it for stored state.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A node of the experiment tree: it shows itself to a visitor (EventFilter), lists its children and
// writes itself as JSON.
interface Evaluable {
    boolean accept(EventFilter filter);

    List<Evaluable> getChildren();

    JSONObject toJson();
}
