/*
 * Returns the name comparison unless the names are equal. For example, two "worker" threads with
 * ids 12 and 15 put 12 first; the result is 0 only for the same name and id.
 */
package com.apptimize;

import java.util.Comparator;

// Orders the threads of a thread dump by name, then by id, so that no two threads fall together.
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        int byName = a.getName().compareTo(b.getName());
        return byName != 0 ? byName : Long.compare(a.getId(), b.getId());
    }
}
