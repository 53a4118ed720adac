/*
 * Lets a walk read a node's rule conditions and gate conditions separately.
 */
package com.apptimize;

import java.util.List;

// A node that carries rule and gate conditions (TargetingRule).
interface ConditionSource {
    List<Condition> getRules();

    List<Condition> getGates();
}
