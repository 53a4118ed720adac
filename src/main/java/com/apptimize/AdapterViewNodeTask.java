package com.apptimize;

class AdapterViewNodeTask extends Task {
  final AdapterViewTargets adapterViewNode;
  final AdapterNode adapterNode;

  AdapterViewNodeTask(AdapterNode adapterNode, AdapterViewTargets adapterViewNode) {
    this.adapterNode = adapterNode;
    this.adapterViewNode = adapterViewNode;
  }

  @Override
  public void run() {
    adapterViewNode.refresh();
  }
}
