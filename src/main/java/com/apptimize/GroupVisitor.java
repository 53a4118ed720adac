package com.apptimize;

// The walk that selects this user's enrollments; it holds the ids the user is bucketed by (ItemVisitor).
class GroupVisitor extends TransformGroup {
    final String appKey;
    final String userId;

    GroupVisitor(String appKey, String userId, EventFilter visitor) {
        super(visitor);
        this.appKey = appKey;
        this.userId = userId;
    }
}
