package com.apptimize;

import android.os.Message;

// Dispatch a control-class message
class ControlMessageTask extends Task {
    ControlMessageTask(ControlMessageHandler handler, Message msg) {
        this.outer = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A nonzero flag lets each case fall through to the next one
        int flag = DispatchFlags.flag;
        switch (msg.what) {
            case 1:
                AppEventDispatcher.processMessage(outer.host, msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                outer.host.handleStatus(msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                outer.host.refresh();
                if (flag == 0) {
                    return;
                }
            case 3:
                if (outer.host.service == null) {
                    return;
                }

                if (msg.arg1 != 0) {
                    outer.host.service.start();
                    if (flag == 0) {
                        return;
                    }
                }
                outer.host.service.stop();
                if (flag == 0) {
                    return;
                }
            case 5:
                outer.host.disabled = true;
                Apptimize.disable();
                if (flag == 0) {
                    return;
                }
            default:
                ControlMessageHandler.handleUnknownMessage(outer, msg);
                break;
        }
    }

    final Message msg;
    final ControlMessageHandler outer;
}
