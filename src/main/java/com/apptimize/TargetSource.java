/*
 * The two lists are read separately, keeping primary and secondary conditions apart for the
 * caller.
 */
package com.apptimize;

import java.util.List;

// A node that carries primary and secondary target conditions (ExperimentConfig).
interface TargetSource {
    List<Condition> getPrimaryTargets();

    List<Condition> getSecondaryTargets();
}
