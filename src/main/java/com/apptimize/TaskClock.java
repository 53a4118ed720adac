package com.apptimize;

// A clock whose elapsed base a ClockSyncTask sets from a source clock before it runs its task, so that what
// the task reads from this clock starts there and counts up.
class TaskClock extends SyncedClock {
}
