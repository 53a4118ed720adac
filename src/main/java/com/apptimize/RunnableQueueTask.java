/*
 * Forwards the wrapped Task to Dispatcher.execute when run, so the hand-off itself can be queued.
 */
package com.apptimize;

class RunnableQueueTask extends Task {
  final Task runnable;
  final Dispatcher dispatcher;

  RunnableQueueTask(Dispatcher dispatcher, Task runnable) {
    this.dispatcher = dispatcher;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    dispatcher.execute(runnable);
  }
}
