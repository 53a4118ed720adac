/*
 * A task that ChildrenChangeHolder posts; when run, it makes one ViewNode rebuild its children.
 */
package com.apptimize;

class ChildrenChangeRebindTask extends Task {
  final ViewNode node;
  final ChildrenChangeHolder nodeHolder;

  ChildrenChangeRebindTask(ChildrenChangeHolder nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.rebuildChildren();
  }
}
