/*
 * Runs as a task that builds a LifecycleHost from the application context, cast to Application,
 * and the caller's class loader, then publishes it through the AtomicReference. Readers see null
 * until this task has run, and the cast throws if the first context is not an Application.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends Task {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context context, Context callerContext, AtomicReference managerReference) {
        this.appCtx = context;
        this.ctx = callerContext;
        this.managerReference = managerReference;
    }

    @Override
    public void run() {
        LifecycleHost manager = new LifecycleHost((Application) appCtx, ctx.getClassLoader());
        this.managerReference.set(manager);
    }
}
