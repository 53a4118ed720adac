/*
 * Both collections are stored as given, not copied, so changes the caller makes later show through
 * getActions and getRecords, which return those same objects.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The enrollment states an evaluation starts from (the caller's) or ends with (to the listeners): the
// states by enrollment id and the states kept besides them. The sequence number callers pass (-1: none) is
// not kept.
final class Update {
    private final Map<Long, EnrollmentState> actions;
    private final List<EnrollmentState> records;

    Update(Map<Long, EnrollmentState> actions, List<EnrollmentState> records, long sequenceNumber) {
        this.actions = actions;
        this.records = records;
    }

    Map<Long, EnrollmentState> getActions() {
        return actions;
    }

    List<EnrollmentState> getRecords() {
        return records;
    }
}
