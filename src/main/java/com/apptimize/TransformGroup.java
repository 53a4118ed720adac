/*
 * Each node is first dispatched to the handler, which wraps this walker, and then offered to the
 * visitor. Only an accepted node's children are walked, by this same object. Afterwards every
 * transform's leave runs on the node, the last one added going first.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// A walk of the experiment tree: on each node it first applies its transforms (in the order added), then
// shows the node to its visitor, and goes into the node's children when the visitor accepts the node.
class TransformGroup extends EvaluableVisitorAdapter {
    final List<AbstractTransform<?, ?>> transforms = new ArrayList<>();
    private final EvaluableHandler handler = new ForwardingListener(this);
    private final EventFilter visitor;

    TransformGroup(EventFilter visitor) {
        this.visitor = visitor;
    }

    TransformGroup addFilter(AbstractTransform<?, ?> transform) {
        transforms.add(transform);
        return this;
    }

    @Override
    public boolean visitEvaluable(Evaluable node) {
        handler.dispatch(node);
        final boolean accepted = node.accept(visitor);
        if (accepted) {
            for (Evaluable child : node.getChildren()) {
                child.accept(this);
            }
        }
        // Leave runs even when the visitor rejected the node, and only after all of an accepted
        // node's children have been walked.
        for (int i = transforms.size() - 1; i >= 0; i--) {
            transforms.get(i).leave(node);
        }
        return accepted;
    }
}
