package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

// The user's bucket (30 bits) in the experiment of the walk's current enrollment: a stable hash (a name UUID)
// of the app key, the user id (the walk's, GroupVisitor) and the experiment id; the variant whose range holds
// it wins.
class ItemVisitor extends AbstractTransform<Enrollment, Integer> {
    private GroupVisitor groupVisitor;

    ItemVisitor() {
        super(Enrollment.class, null);
    }

    void setGroupVisitor(GroupVisitor groupVisitor) {
        this.groupVisitor = groupVisitor;
    }

    @Override
    protected Integer transform(Enrollment enrollment) {
        final String key = groupVisitor.appKey + '/' + groupVisitor.userId + '/' + enrollment.getExperimentId();
        return (int) UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits() & 0x3FFFFFFF;
    }
}
