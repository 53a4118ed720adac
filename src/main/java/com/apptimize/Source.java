/*
 * An interface only: each call gets the node to prepare and the Task to continue with.
 */
package com.apptimize;

// A step that readies what metadata needs before it is applied (e.g. the images of its visual changes)
// and then runs the next step: fetching what is missing, or from what is cached at once.
interface Source {
    void preload(ExperimentNode node, Task next);

    void preloadFromCache(ExperimentNode node, Task next);
}
