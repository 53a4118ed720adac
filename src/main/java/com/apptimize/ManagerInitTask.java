package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends Task {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context context, Context context2, AtomicReference managerReference2) {
        this.appCtx = context;
        this.ctx = context2;
        this.managerReference = managerReference2;
    }

    @Override
    public void run() {
        LifecycleHost manager = new LifecycleHost((Application) appCtx, ctx.getClassLoader());
        this.managerReference.set(manager);
    }
}
