/*
 * Only the contract the tracker drives. onPropertySet receives the binding and the setter that was
 * intercepted, and apply and collectInto take a caller-supplied set of NodeHosts.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

// The node of one tracked view: made and re-parented by the ViewTracker, kept in step with the
// visual state derived for it, and told when the app sets one of its properties.
interface ViewNode extends NodeHost {
    void attach();

    void update(NodeHost host, Integer index);

    void lock();

    void refresh();

    void rebuildChildren();

    void collectInto(Set<NodeHost> nodes);

    void apply(boolean force, Set<NodeHost> seen);

    void onPropertySet(ViewBinding binding, Method originalSetter);

    void fireSecondaryBindings();

    void firePrimaryBindings();
}
