package com.apptimize;

public interface EventFilter {

	boolean accepts(ExperimentBranch eventItem);

    boolean accepts(VariableGroup eventItem);

	boolean accepts(ExperimentConfig eventItem);

	boolean accepts(Goal eventItem);

	boolean accepts(Enrollment eventItem);

	boolean accepts(BuildFlags eventItem);

	boolean accepts(FeatureFlag eventItem);

	boolean accepts(AudienceRule eventItem);

}
