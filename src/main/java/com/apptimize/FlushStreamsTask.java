/*
 * Flushes Tracing's primary and secondary writers, each only if it is non-null and each while
 * holding that writer's own lock. A flush that throws is logged and the task moves on, so a
 * failure in the first writer does not block the second. flushScheduled is cleared after both
 * attempts, whether or not they succeeded.
 */
package com.apptimize;

class FlushStreamsTask extends Task {
    final Tracing tracing;
    private static final String[] flushErrorMessages = {"", ""};

    FlushStreamsTask(Tracing tracing) {
        this.tracing = tracing;
    }

    @Override
    public void run() {
        if (this.tracing.primaryWriter != null) {
            synchronized (this.tracing.primaryWriter) {
                try {
                    this.tracing.primaryWriter.flush();
                } catch (Exception e) {
                    Logger.error(Tracing.TAG, flushErrorMessages[0], e);
                }
            }
        }
        if (this.tracing.secondaryWriter != null) {
            synchronized (this.tracing.secondaryWriter) {
                try {
                    this.tracing.secondaryWriter.flush();
                } catch (Exception e2) {
                    Logger.error(Tracing.TAG, flushErrorMessages[1], e2);
                }
            }
        }
        this.tracing.flushScheduled = false;
    }
}
