package com.apptimize;

/**
* Runnable that does nothing
*/
final class NoOpTask extends Task {
    @Override
    public void run() {
    }
}
