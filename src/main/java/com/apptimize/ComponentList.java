package com.apptimize;

import java.util.ArrayList;

/**
 * A list of MapWrappers that starts out holding the root component.
 */
class ComponentList extends ArrayList<MapWrapper> {

    ComponentList(final ActivityViewTracker tracker, final MapWrapper root) {
        super();
        this.tracker = tracker;
        rootComponent = root;
        add(rootComponent);
    }

    final ActivityViewTracker tracker;
    final MapWrapper rootComponent;
}
