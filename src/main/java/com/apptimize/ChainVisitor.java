/*
 * Joins two event filters into one filter that accepts a node only when both accept it.
 */
package com.apptimize;

// Shows each node to both visitors, the first one first; the node is accepted when both accept it.
class ChainVisitor extends EitherVisitor {
    ChainVisitor(EventFilter first, EventFilter second) {
        super(first, second);
    }

    @Override
    public boolean visitEvaluable(Evaluable visitable) {
        final boolean accepted = visitable.accept(first);
        // Calling accept on the second filter before testing accepted stops && from skipping it
        // when the first filter rejected the node.
        return visitable.accept(second) && accepted;
    }
}
