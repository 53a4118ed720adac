/*
 * Immutable: the counts and stack texts are fixed at construction. toString lays them out as "2
 * timed out:\n<stacks>\n5 other:\n<stacks>", with the timed-out threads first.
 */
package com.apptimize;

// A thread dump of the watchdog: the stacks of the threads that timed out, and of the others.
class ThreadDump {
    final String timedOutStacks;
    final int timedOutCount;
    final String otherStacks;
    final int otherCount;

    ThreadDump(String timedOutStacks, int timedOutCount, String otherStacks, int otherCount) {
        this.timedOutStacks = timedOutStacks;
        this.timedOutCount = timedOutCount;
        this.otherStacks = otherStacks;
        this.otherCount = otherCount;
    }

    @Override
    public String toString() {
        return timedOutCount + " timed out:\n" + timedOutStacks + "\n" + otherCount + " other:\n" + otherStacks;
    }
}
