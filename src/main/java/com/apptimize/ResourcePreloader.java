package com.apptimize;

// Loads the resources (images) that the changes of an experiment node need, then runs the callback.
public interface ResourcePreloader {
    void preload(ExperimentNode node, Task callback);

    void preloadFromCache(ExperimentNode node, Task callback);
}
