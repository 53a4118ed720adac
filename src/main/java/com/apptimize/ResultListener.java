/*
 * Callbacks for a result that arrives as bytes or text, an error code with a message, an
 * exception, or completion.
 */
package com.apptimize;

public interface ResultListener {
    void onBytes(byte[] bytes);

    void onComplete();

    void onError(int code, String message);

    void onException(Exception exception);

    void onText(String text);
}
