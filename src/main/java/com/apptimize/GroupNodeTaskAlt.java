package com.apptimize;

class GroupNodeTaskAlt extends Task {
  final ViewNode node;
  final LayoutChangeHolder nodeHolder;

  GroupNodeTaskAlt(LayoutChangeHolder nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.rebuildChildren();
  }
}
