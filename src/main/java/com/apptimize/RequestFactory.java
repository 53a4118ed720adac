/*
 * Builds a MessageSink for a URI, its result listener and header pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface RequestFactory {
    MessageSink createRequest(URI uri, ResultListener listener, List<Pair<String, String>> headers);
}
