/*
 * Tests whether an Enrollment's id is in a given set, as a transform whose default result is
 * false.
 */
package com.apptimize;

import java.util.Set;

public class EnrollmentIdSetMatcher extends AbstractTransform<Enrollment, Boolean> {

	private final Set<Long> ids;

	public EnrollmentIdSetMatcher(Set<Long> ids) {
		super(Enrollment.class, false);
		this.ids = ids;
	}

	public boolean getValue() {
		return getResult();
	}

	/**
	 * With an empty set, transform returns false for every enrollment.
	 */
	public boolean hasIds() {
		return !ids.isEmpty();
	}

	@Override
	protected Boolean transform(Enrollment enrollment) {
		return ids.contains(enrollment.getId());
	}

}
