package com.apptimize;

import java.util.ArrayList;

/**
 * A list of MapWrappers that starts out holding the root component.
 */
class ComponentList extends ArrayList<MapWrapper> {

    ComponentList(final ActivityViewTracker outer_, final MapWrapper root) {
        super();
        outer = outer_;
        rootComponent = root;
        add(rootComponent);
    }

    final ActivityViewTracker outer;
    final MapWrapper rootComponent;
}
