/*
 * Registration happens once per activity through watch, which observe reaches by unwrapping the
 * view's context. The fragment callbacks then record or drop root views in a map shared by all
 * observers. Each event is forwarded to the listeners in the order they were added.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Follows the fragments of the activities whose views the tracker binds: notes each fragment's root
// view (an observable view) and tells its listeners when a fragment's view is created or destroyed
// and when the fragment goes. (Containers of support libraries are the hook layer's, not followed here.)
class ViewObserver extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Weak keys let a view that is no longer referenced elsewhere drop out; the map is static, so
     * isObservable works without an instance.
     */
    private static final Map<View, Object> roots = Collections.synchronizedMap(new WeakHashMap<View, Object>());
    /**
     * A weak set: an activity is held only while it is reachable elsewhere, and each one is
     * registered at most once.
     */
    private final Set<Activity> watched = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private final List<TrackerListener> listeners = new CopyOnWriteArrayList<TrackerListener>();

    ViewObserver(ViewTracker tracker, ClassLoader loader, ConfigProvider config) {
    }

    void addListener(TrackerListener listener) {
        listeners.add(listener);
    }

    // the root view of a fragment
    static boolean isObservable(View view) {
        return roots.containsKey(view);
    }

    // watches the fragments of the activity the view belongs to
    void observe(View view) {
        Context context = view.getContext();
        // Walks base contexts until an Activity is found; a chain with no activity ends at a
        // non-wrapper, and then nothing is watched.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            watch((Activity) context);
        }
    }

    synchronized void watch(Activity activity) {
        // FragmentLifecycleCallbacks exist from API 26 (O), and on older versions the activity is
        // not even added to the set. The true argument also reports nested fragments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && watched.add(activity)) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(this, true);
        }
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle state) {
        // Stored before the listeners run, so isObservable already answers true for them.
        roots.put(view, fragment);
        for (TrackerListener listener : listeners) {
            listener.onObjectAttached(fragment, fragment.getActivity(), view, null);
        }
    }

    @Override
    public void onFragmentViewDestroyed(FragmentManager fm, Fragment fragment) {
        // Removes one entry whose value is this fragment.
        roots.values().remove(fragment);
        for (TrackerListener listener : listeners) {
            listener.onObjectDetached(fragment);
        }
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment fragment) {
        for (TrackerListener listener : listeners) {
            listener.onObjectRemoved(fragment);
        }
    }
}
