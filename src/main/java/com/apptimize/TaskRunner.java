package com.apptimize;

public class TaskRunner implements TaskExecutor {

    Scheduler delegate;
    public static boolean enabled;

    public TaskRunner(Scheduler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void executeAsync(ExperimentNode experimentNode, Counter counter) {
        if (experimentNode instanceof ExperimentBranch) {
            ResultCollector collector = ResultCollector.create();
            ((ExperimentBranch) experimentNode).addCallback(new CallbackAdapter(this, collector));
            delegate.schedule(collector.getResult());
        }
        counter.run();
    }

    @Override
    public void executeNow(ExperimentNode experimentNode, Counter counter) {
        counter.run();
    }
}
