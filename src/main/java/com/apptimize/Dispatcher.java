/*
 * Keeps tasks in an ArrayDeque and drains them on the main looper. Each post adds one task and
 * posts one wake-up Runnable, and each wake-up runs at most one queued task, so tasks run first
 * in, first out, one per main-thread message. flush drains the rest at once from a permitted
 * thread. The other entry points reach the main thread by other routes: view posts, idle handlers
 * and layout listeners. shutdown clears the queue and turns post into a no-op. checkThread and
 * checkActivity read runningThread and expectedActivity, which nothing in this class assigns.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

// The view layer's serial executor: runs its tasks one at a time, in order, on the main thread; records the
// thread running a task (checkThread) and the activity its tasks are meant for (checkActivity).
class Dispatcher {
    static final String TAG = Dispatcher.class.getSimpleName();

    /**
     * The one thread, besides the main thread, that checkThread accepts.
     */
    volatile Thread runningThread;
    /**
     * When this is null, checkActivity accepts any activity. The ActivityTaskRunnables made below
     * capture its value at the moment they are built.
     */
    volatile Activity expectedActivity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Task> queue = new ArrayDeque<Task>();
    /**
     * A WeakHashMap, so views the app drops can be collected. The listener is held weakly too; the
     * view itself keeps its registered listener alive.
     */
    private final Map<View, WeakReference<View.OnLayoutChangeListener>> installed =
            new WeakHashMap<View, WeakReference<View.OnLayoutChangeListener>>();
    private volatile boolean shutdown;
    /**
     * One shared Runnable, posted once per queued task. Each wake-up that arrives after flush or
     * shutdown has emptied the queue finds nothing to run.
     */
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            runNext();
        }
    };

    // Queues the task behind those already queued.
    void post(Task task) {
        synchronized (queue) {
            if (shutdown) {
                return;
            }
            queue.add(task);
        }
        handler.post(next);
    }

    void execute(Task task) {
        post(task);
    }

    void schedule(Task task) {
        post(task);
    }

    void execute(ActivityLifecycleCallback callback) {
        post(callback);
    }

    // Runs the task now when called on the main thread, else queues it.
    void run(Task task) {
        // On the main thread the task runs inline, ahead of anything already queued; on any other
        // thread it goes to the back of the queue. Example: after post(A), run(B) on the main
        // thread runs B before A.
        if (Looper.myLooper() != handler.getLooper()) {
            post(task);
        } else if (!shutdown) {
            new ScheduledRunTask(this, task).run();
        }
    }

    // Queues the task behind what the main thread has been given so far.
    void runLater(Task task) {
        handler.post(new RunnableQueueTask(this, task));
    }

    // Queues the task once the main thread has nothing else to do.
    void runDeferred(final Task task) {
        // The idle handler returns false, so it is removed after one call. The no-op post gives
        // the looper a message to process, so an idle pass follows even if the looper was already
        // idle.
        handler.getLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                execute(task);
                return false;
            }
        });
        handler.post(new NoOpTask());
    }

    // Queues the task on the main thread once the view is attached.
    void schedule(View view, Task task) {
        view.post(new RunnableQueueTask(this, task));
    }

    // Runs the task now and again, queued, each time a layout moves or resizes the view (a layout the task
    // itself asks for leaves it be); a later install on the view replaces it.
    void install(View view, final Task task) {
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // All four edges are compared, so a layout that keeps the same bounds does
                // nothing. The task goes through execute, which means it is queued rather than run
                // inline.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    execute(task);
                }
            }
        };
        WeakReference<View.OnLayoutChangeListener> old;
        synchronized (installed) {
            // The map is swapped under the installed lock. The old listener is removed outside the
            // lock, and only if it has not been collected.
            old = installed.put(view, new WeakReference<View.OnLayoutChangeListener>(listener));
        }
        if (old != null && old.get() != null) {
            view.removeOnLayoutChangeListener(old.get());
        }
        view.addOnLayoutChangeListener(listener);
        // Runs once right away, or is queued when called off the main thread, so the task applies
        // before any layout change happens.
        run(task);
    }

    // Runs the queued tasks now.
    void flush() {
        // flush must be called on runningThread or on the main thread; otherwise checkThread
        // throws IllegalStateException.
        checkThread();
        // The loop polls until the queue is empty, so tasks added by the tasks being run are
        // drained too.
        while (runNext()) {
        }
    }

    // Drops the queued tasks and refuses new ones.
    void shutdown() {
        synchronized (queue) {
            shutdown = true;
            queue.clear();
        }
        // Removes the wake-ups still pending. A task that is already running is not stopped.
        handler.removeCallbacks(next);
    }

    void checkThread() {
        Thread current = Thread.currentThread();
        if (current != runningThread && current != handler.getLooper().getThread()) {
            throw new IllegalStateException(TAG + " task called on " + current.getName());
        }
    }

    void checkActivity(Activity activity) {
        Activity expected = expectedActivity;
        // Example: with expectedActivity A, a call for activity B throws IllegalStateException,
        // while a call for A returns normally.
        if (expected != null && expected != activity) {
            throw new IllegalStateException(TAG + " task for " + activity + " while " + expected + " is current");
        }
    }

    void activityCreated(Activity activity) {
        // Goes through run, so on the main thread the ExpectedActivityTask takes effect before
        // tasks that were queued earlier.
        run(new ExpectedActivityTask(this, activity));
    }

    void activityResumed(Activity activity) {
        run(new ExpectedActivityTask(this, activity));
    }

    void notifySerializing() {
        Tracing.trace(TAG + " serializing");
    }

    void notifyApplying() {
        Tracing.trace(TAG + " applying");
    }

    /**
     * Polls under the lock but runs the task outside it, so a task can post more tasks without
     * deadlock. Returns false once the queue is empty.
     */
    private boolean runNext() {
        Task task;
        synchronized (queue) {
            task = queue.poll();
        }
        if (task == null) {
            return false;
        }
        new ScheduledRunTask(this, task).run();
        return true;
    }

    // Runs the callback now when called on the main thread, else queues it, for the activity the
    // dispatcher's tasks are meant for now.
    void run(ActivityLifecycleCallback callback) {
        // expectedActivity is read now, when the wrapper is built, not when it runs; post below
        // does the same.
        run(new ActivityTaskRunnable(this, callback, expectedActivity));
    }

    // Queues the callback, for the activity the dispatcher's tasks are meant for now.
    void post(ActivityLifecycleCallback callback) {
        post(new ActivityTaskRunnable(this, callback, expectedActivity));
    }
}
