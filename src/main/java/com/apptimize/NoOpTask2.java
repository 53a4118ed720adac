package com.apptimize;

class NoOpTask2 extends Task {
  final BitmapLoader loader;

  NoOpTask2(BitmapLoader loader) {
    this.loader = loader;
  }

  @Override
  public void run() {}
}
