/*
 * Runs task requests on the calling thread. For an ExperimentBranch, executeAsync first attaches a
 * CallbackAdapter tied to a new ResultCollector and hands that collector's result to the
 * Scheduler.
 */
package com.apptimize;

public class TaskRunner implements TaskExecutor {

    Scheduler delegate;
    public static boolean enabled;

    public TaskRunner(Scheduler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void executeAsync(ExperimentNode experimentNode, TaskRequest request) {
        if (experimentNode instanceof ExperimentBranch) {
            ResultCollector collector = ResultCollector.create();
            ((ExperimentBranch) experimentNode).addCallback(new CallbackAdapter(this, collector));
            delegate.schedule(collector.getResult());
        }
        // The request runs whether or not the node is a branch, so scheduling comes in addition to
        // running it directly.
        request.run();
    }

    @Override
    public void executeNow(ExperimentNode experimentNode, TaskRequest request) {
        request.run();
    }
}
