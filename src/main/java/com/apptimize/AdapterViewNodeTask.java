/*
 * Wraps a call to AdapterViewTargets.refresh in a Task, so the refresh can be queued and run
 * later.
 */
package com.apptimize;

class AdapterViewNodeTask extends Task {
  final AdapterViewTargets adapterViewNode;
  final AdapterDataObserver observer;

  AdapterViewNodeTask(AdapterDataObserver observer, AdapterViewTargets adapterViewNode) {
    this.observer = observer;
    this.adapterViewNode = adapterViewNode;
  }

  @Override
  public void run() {
    adapterViewNode.refresh();
  }
}
