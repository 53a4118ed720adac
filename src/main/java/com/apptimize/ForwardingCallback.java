/*
 * Adapter that relays every ResultListener event to a SocketClient; the numeric error code is
 * dropped and only the message is passed on.
 */
package com.apptimize;

class ForwardingCallback implements ResultListener {
    final SocketClient outer;

    ForwardingCallback(SocketClient client) {
        outer = client;
    }

    @Override
    public void onComplete() {
        outer.handleComplete();
    }

    @Override
    public void onText(String str) {
        outer.handleText(str);
    }

    @Override
    public void onBytes(byte[] bytes) {
        outer.handleBytes(bytes);
    }

    @Override
    public void onError(int errorCode, String e) {
        outer.handleError(e);
    }

    @Override
    public void onException(Exception ex) {
        outer.handleException(ex);
        // An exception also disconnects the client, and only after its handler has seen it.
        outer.disconnect();
    }
}
