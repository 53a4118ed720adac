/*
 * Starts a chain over cached metadata: the first source preloads from its cache and then continues
 * into the chain StateManager builds from the rest and the task.
 */
package com.apptimize;

// Runs the sources over metadata from what they have cached, one after the other, then the task.
final class BatchTask extends Task {
    final SourceList<Source> sources;
    final Task task;
    final ExperimentNode node;

    BatchTask(SourceList<Source> sources, Task task, ExperimentNode node) {
        this.sources = sources;
        this.task = task;
        this.node = node;
    }

    @Override
    public void run() {
        // With no sources the task runs at once, on this thread.
        if (sources == null) {
            task.run();
            return;
        }
        sources.first().preloadFromCache(node, StateManager.createBatchChain(node, sources.second(), task));
    }
}
