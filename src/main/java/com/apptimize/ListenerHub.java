/*
 * Keeps a copy-on-write list of BusListeners; for each window shown or dismissed it calls every
 * listener in turn, wrapping the window in a new Popup for each listener.
 */
package com.apptimize;

import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The bus of window events the hook layer reports (a popup window or dialog shown with its content
// view, or dismissed); a listener that throws is reported and the others still hear the event.
class ListenerHub {
    private static final String TAG = ListenerHub.class.getSimpleName();

    /**
     * Copy-on-write lets listeners be added while an event is being delivered; each loop sees the
     * list as it was when the loop began.
     */
    private final List<BusListener> listeners = new CopyOnWriteArrayList<BusListener>();

    ListenerHub(Dispatcher dispatcher, ConfigProvider config) {
    }

    void addListener(BusListener listener) {
        listeners.add(listener);
    }

    void windowShown(Object window, View content) {
        for (BusListener listener : listeners) {
            try {
                listener.onViewAttached(new Popup(window), content);
            } catch (RuntimeException e) {
                Logger.error(TAG, "Window listener failed", e);
            }
        }
    }

    void windowDismissed(Object window) {
        for (BusListener listener : listeners) {
            try {
                listener.onViewDetached(new Popup(window));
            } catch (RuntimeException e) {
                Logger.error(TAG, "Window listener failed", e);
            }
        }
    }
}
