/*
 * Runs one control message on the handler's host and picks the action by msg.what. Code 1
 * processes the message, 2 handles a status, 4 refreshes, 3 starts or stops the service, and 5
 * marks the host disabled and calls the static disable. Any other code goes to the unknown-message
 * handler. With the flag at zero, only the matched case runs.
 */
package com.apptimize;

import android.os.Message;

// Dispatch a control-class message
class ControlMessageTask extends Task {
    ControlMessageTask(ControlMessageHandler handler, Message msg) {
        this.handler = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A nonzero flag lets each case fall through to the next one
        int flag = DispatchFlags.flag;
        // With a nonzero flag, cases run on in this written order: 1, 2, 4, 3, 5, then default.
        switch (msg.what) {
            case 1:
                AppEventDispatcher.processMessage(handler.host, msg);
                if (flag == 0) {
                    return;
                }
            case 2:
                handler.host.handleStatus(msg);
                if (flag == 0) {
                    return;
                }
            case 4:
                handler.host.refresh();
                if (flag == 0) {
                    return;
                }
            case 3:
                // When there is no service the task returns at once, even while falling through,
                // so case 5 and default do not run.
                if (handler.host.service == null) {
                    return;
                }

                // A nonzero arg1 starts the service and zero stops it; with the flag at zero, a
                // start returns before the stop.
                if (msg.arg1 != 0) {
                    handler.host.service.start();
                    if (flag == 0) {
                        return;
                    }
                }
                handler.host.service.stop();
                if (flag == 0) {
                    return;
                }
            case 5:
                // The host is marked disabled before the static disable call.
                handler.host.disabled = true;
                Apptimize.disable();
                if (flag == 0) {
                    return;
                }
            default:
                ControlMessageHandler.handleUnknownMessage(handler, msg);
                break;
        }
    }

    final Message msg;
    final ControlMessageHandler handler;
}
