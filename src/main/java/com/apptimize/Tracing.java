/*
 * Begin and end lines for tasks, activity callbacks and reflected methods go to primaryWriter, and
 * marks go to secondaryWriter. Each line starts with the elapsed realtime in milliseconds and the
 * thread name, e.g. "5123 main begin Foo.bar/2". Writes never flush; they schedule
 * FlushStreamsTask one second later, and no further flush is scheduled while flushScheduled is
 * set.
 */
package com.apptimize;

import android.os.SystemClock;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

// Optional timing trace: tasks, hooked calls and markers, written to two streams.
// It runs only while a tracer is installed in Tracing.tracer (none is by default).
public class Tracing {
    static final String TAG = Tracing.class.getSimpleName();
    static Tracing tracer;

    Writer primaryWriter;
    Writer secondaryWriter;
    boolean flushScheduled;

    Tracing(Writer primaryWriter, Writer secondaryWriter) {
        this.primaryWriter = primaryWriter;
        this.secondaryWriter = secondaryWriter;
    }

    static void trace(String label) {
        // Reads tracer once, so a tracer cleared by another thread between the check and the call
        // cannot cause a NullPointerException.
        Tracing t = tracer;
        if (t != null) {
            t.write(t.secondaryWriter, "mark " + label);
        }
    }

    void begin(Runnable task) {
        write(primaryWriter, "begin " + task.getClass().getName());
    }

    void beginActivityTask(ActivityLifecycleCallback callback) {
        write(primaryWriter, "begin " + callback.getClass().getName());
    }

    void begin(Method method, int argumentCount) {
        write(primaryWriter, "begin " + method.getDeclaringClass().getName() + "." + method.getName() + "/" + argumentCount);
    }

    void end() {
        write(primaryWriter, "end");
    }

    private void write(Writer writer, String line) {
        // A null writer turns that stream off.
        if (writer == null) {
            return;
        }
        // Locking the writer keeps lines from different threads whole.
        synchronized (writer) {
            try {
                writer.write(SystemClock.elapsedRealtime() + " " + Thread.currentThread().getName() + " " + line + "\n");
            } catch (IOException e) {
                // A failed write is logged and not retried; the flush is still scheduled.
                Logger.error(TAG, line, e);
            }
        }
        synchronized (this) {
            if (!flushScheduled) {
                flushScheduled = true;
                ThreadPools.scheduler.schedule(new FlushStreamsTask(this), 1, TimeUnit.SECONDS);
            }
        }
    }
}
