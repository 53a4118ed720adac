/*
 * Implementations tie one listener to one connection; send takes a ready frame, while sendBinary
 * takes message data.
 */
package com.apptimize;

// One open editor connection (SocketConnection), as RequestFactory makes it: the listener its messages
// go to, raw frames out (WebSocketCodec's pongs), binary messages out, and closing it.
interface MessageSink {
    ResultListener getListener();

    void send(byte[] frame);

    void sendBinary(byte[] data);

    void close();
}
