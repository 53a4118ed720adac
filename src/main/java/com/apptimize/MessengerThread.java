/*
 * create starts the thread and blocks the caller until run has prepared a Looper and stored it, so
 * getLooper returns it right after create. The thread then keeps looping until that Looper is
 * quit. Its name and a debug-message prefix come from the static string table.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
* Dedicated thread that runs its own Looper.
*/
public class MessengerThread extends Thread {

    private static final String tag = MessengerThread.class.getSimpleName();
    private Looper looper;
    /**
     * Counted down once by run after looper is assigned; the latch's happens-before edge makes
     * that write visible to the thread returning from await.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode("") };
    }

    /**
     * Returns a new MessengerThread ready for use
     * @return the thread
     */
    public static MessengerThread create () {
        MessengerThread thread = new MessengerThread();
        thread.startAndWait();
        return thread;
    }
    private MessengerThread() {
        // The thread's name is the first entry of the string table.
        super(strings[0]);
    }

    /**
     * Returns this thread's Looper
     * @return The Looper for this thread
     */
    public Looper getLooper() {
        return looper;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private void startAndWait() {
        start();
        try {
            ready.await();
        } catch (InterruptedException e) { }
        Logger.debug(tag, strings[1] + looper);
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // Counted down before loop() because loop does not return while the thread runs; counting
        // down after it would leave the creator waiting forever.
        ready.countDown();
        Looper.loop();
    }
}
