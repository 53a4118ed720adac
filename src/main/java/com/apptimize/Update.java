package com.apptimize;

import java.util.List;
import java.util.Map;

// The enrollment states an evaluation starts from (the caller's) or ends with (to the listeners): the
// states by enrollment id, the states kept besides them, and the sequence number of the update (-1: none).
final class Update {
    private final Map<Long, EnrollmentState> actions;
    private final List<EnrollmentState> records;
    private final long sequenceNumber;

    Update(Map<Long, EnrollmentState> actions, List<EnrollmentState> records, long sequenceNumber) {
        this.actions = actions;
        this.records = records;
        this.sequenceNumber = sequenceNumber;
    }

    Map<Long, EnrollmentState> getActions() {
        return actions;
    }

    List<EnrollmentState> getRecords() {
        return records;
    }

    long getSequenceNumber() {
        return sequenceNumber;
    }
}
