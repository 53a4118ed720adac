/*
 * Each step is abstract and takes no arguments; the order in which they run lives in
 * StartupStepsTask.run.
 */
package com.apptimize;

// A sequence of ten steps that StartupStepsTask runs in order; `invocations` counts its runs when
// task tracking is on.
abstract class StartupSteps {
    /**
     * Static, so it counts runs across all instances.
     */
    static int invocations;

    abstract void prepare();

    abstract void configure();

    abstract void load();

    abstract void restore();

    abstract void register();

    abstract void attach();

    abstract void install();

    abstract void connect();

    abstract void activate();

    abstract void finish();
}
