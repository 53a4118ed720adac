/*
 * Visitor-style predicate with one accepts overload per item type, so a caller can decide pass or
 * reject separately for each type.
 */
package com.apptimize;

public interface EventFilter {

	boolean accepts(ExperimentBranch eventItem);

    boolean accepts(VariableGroup eventItem);

	boolean accepts(ExperimentConfig eventItem);

	boolean accepts(Expression eventItem);

	boolean accepts(Enrollment eventItem);

	boolean accepts(TreeVariable eventItem);

	boolean accepts(StyleOverride eventItem);

	boolean accepts(TargetingRule eventItem);

}
