/*
 * Task posted by LayoutChangeHolder; when the dispatcher runs it, it asks the node to rebuild its
 * children.
 */
package com.apptimize;

class LayoutChangeRebindTask extends Task {
  final ViewNode node;
  final LayoutChangeHolder nodeHolder;

  LayoutChangeRebindTask(LayoutChangeHolder nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.rebuildChildren();
  }
}
