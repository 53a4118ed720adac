package com.apptimize;

class GroupNodeTask extends Task {
  final ViewNode node;
  final ChildrenChangeHolder nodeHolder;

  GroupNodeTask(ChildrenChangeHolder nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.rebuildChildren();
  }
}
