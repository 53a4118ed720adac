/*
 * Subclasses receive every visited node through dispatch, with one call per node.
 */
package com.apptimize;

// Takes each node a tree walk visits (ForwardingListener hands it to the walk's transforms).
abstract class EvaluableHandler {
    public abstract void dispatch(Evaluable object);
}
