/*
 * Stateless static helpers, apart from writerId. writerId is a random UUID made once when the
 * class loads, so every record this process writes carries the same id and another process gets a
 * different one.
 */
package com.apptimize;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

// Small helpers for files, errors and this process's identity.
public class FileUtil {
    private static final String writerId = UUID.randomUUID().toString();

    /**
     * Returns the full printed stack trace, including the cause chain, as one string.
     */
    static String describe(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Sets the new value and returns the previous one in one atomic step.
     */
    static <T> T exchange(AtomicReference<T> ref, T value) {
        return ref.getAndSet(value);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // Identifies the process that wrote a stored record.
    static String getWriterId() {
        return writerId;
    }

    /**
     * Decodes the whole file as UTF-8; the stream is closed even when reading fails.
     */
    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new String(IoUtils.readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    static String platformInfo() {
        // Gives text of the form "Android <release>; <model>" from the Build constants.
        return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL;
    }

    // The running app's identifier, its package name (the name of its main process); ConfigRecord checks it.
    static String currentIdentifier() {
        // Strips any ":suffix" from the process name, so a secondary process named
        // "com.example.app:remote" yields "com.example.app", the same as the main process.
        String name = android.app.Application.getProcessName();
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(0, colon);
    }
}
