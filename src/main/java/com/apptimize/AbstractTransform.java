/*
 * Keeps a stack of enclosing results: apply pushes the current result and replaces it with the
 * node's, and leave pops it back, so apply and leave calls must nest like the walk. Example:
 * result a; apply X yields b (stack [a]); apply Y yields c (stack [a, b]); leave Y restores b.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// A helper of a tree walk (TransformGroup): on each visited node of type S it computes a result that holds
// for the node's subtree; leaving the node gives back the result of the enclosing node.
abstract class AbstractTransform<S, R> {
    static boolean debugMode;
    private final Class<S> type;
    private final List<R> enclosing = new ArrayList<>();
    private R result;

    AbstractTransform(Class<S> type, R initial) {
        this.type = type;
        this.result = initial;
    }

    protected abstract R transform(S node);

    R getResult() {
        return result;
    }

    void apply(Evaluable node) {
        if (type.isInstance(node)) {
            final R value = transform(type.cast(node));
            enclosing.add(result);
            result = value;
        }
    }

    void leave(Evaluable node) {
        if (type.isInstance(node)) {
            // A leave on a matching node with no earlier apply finds the list empty, and
            // remove(-1) throws IndexOutOfBoundsException.
            result = enclosing.remove(enclosing.size() - 1);
        }
    }
}
