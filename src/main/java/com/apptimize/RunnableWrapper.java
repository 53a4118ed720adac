/*
 * Runs the parent DeferredTask's runnable, read from the parent at run time rather than at
 * construction.
 */
package com.apptimize;

class RunnableWrapper extends Task {
    final DeferredTask parent;

    RunnableWrapper(DeferredTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        parent.runnable.run();
    }
}
