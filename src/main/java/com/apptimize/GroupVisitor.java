/*
 * Passes the filter on to TransformGroup and keeps the two ids as final fields for the walk to
 * read. Neither id is checked for null.
 */
package com.apptimize;

// The walk that selects this user's enrollments; it holds the ids the user is bucketed by (ItemVisitor): the
// stable id of the device and the app's id for the user (null until the app names one).
class GroupVisitor extends TransformGroup {
    final String uniqueId;
    final String userId;

    GroupVisitor(String uniqueId, String userId, EventFilter visitor) {
        super(visitor);
        this.uniqueId = uniqueId;
        this.userId = userId;
    }
}
