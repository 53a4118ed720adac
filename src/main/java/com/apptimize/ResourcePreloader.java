package com.apptimize;

// Loads the resources (images) that the changes of an experiment node need, then runs the callback.
// It is one of the StateManager's sources.
public interface ResourcePreloader extends Source {
}
