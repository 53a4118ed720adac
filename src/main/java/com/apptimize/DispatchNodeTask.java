/*
 * Task that calls firePrimaryBindings on the stored ViewNode when run.
 */
package com.apptimize;

class DispatchNodeTask extends Task {
  final ViewNode node;
  final ViewActionHolder nodeHolder;

  DispatchNodeTask(ViewActionHolder nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.firePrimaryBindings();
  }
}
