package com.apptimize;

class LayoutChangeRebindTask extends Task {
  final ViewNode node;
  final NodeHolderB nodeHolder;

  LayoutChangeRebindTask(NodeHolderB nodeHolder, ViewNode node) {
    this.nodeHolder = nodeHolder;
    this.node = node;
  }

  @Override
  public void run() {
    node.rebuildChildren();
  }
}
