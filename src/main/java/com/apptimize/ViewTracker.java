/*
 * Keeps one ViewNode per View in a weak map and chooses the kind of binding for each view it has
 * not seen before. getOrCreateBinding tests a view as an adapter, a handled group, an observable
 * view and finally a plain view, in that order. bindView always reuses or installs a
 * TrackedBinding. Both methods register a node before calling its attach. The constructor builds
 * the hooks and the observer with this tracker and the config, and the getters expose the shared
 * registry, dispatcher, recorder and observer.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

@SuppressWarnings({"ConstantConditions", "UnusedDeclaration"})
public class ViewTracker {
    // Static, so all trackers share it; methods copy it into a local once per call.
    public static boolean debugMode = false;
    private static final String tag = ViewTracker.class.getSimpleName();
    private final PropertyRegistry propertyRegistry;
    private final Dispatcher dispatcher;
    private final SessionForwarder recorder;
    private final ConfigProvider config;
    // Weak keys let an entry disappear once its View is no longer strongly reachable; the map is
    // touched only through the synchronized register and find.
    private final Map<View, ViewNode> bindings;
    private final AdapterHook adapterHook;
    final GroupHook groupHook;
    private final WindowHook windowHook;
    private final ListenerHook listenerHook;
    private final ViewObserver observer;
    // Literals are XOR-encoded and decoded once at class load
    private final static String[] strings = new String[]{ // 0-1
            decode(""),
                    decode("")};

    // Same cyclic XOR as elsewhere, with keys 7, 124, 63, 30, 94 chosen by position modulo 5.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ViewTracker(ClassLoader loader,
                       PropertyRegistry propertyRegistry,
                       Dispatcher dispatcher,
                       SessionForwarder recorder,
                       ConfigProvider config) {
        boolean dbg = debugMode;
        bindings = new WeakHashMap<>();
        this.propertyRegistry = propertyRegistry;
        this.dispatcher = dispatcher;
        this.recorder = recorder;
        // The hooks and observer receive the config argument directly, so assigning this.config
        // later does not affect them.
        adapterHook = new AdapterHook(this, config);
        groupHook = new GroupHook(config);
        windowHook = new WindowHook(this);
        listenerHook = new ListenerHook(this);
        observer = new ViewObserver(this,
                loader,
                config);
        this.config = config;
        // A nonzero TaskRequest.value sets the shared flag to the opposite of what it was when
        // this constructor began.
        if (TaskRequest.value != 0)
            debugMode = !dbg;
    }

    // Resolves the class named by the first literal each call; if it cannot be loaded, the failure
    // is logged and the view counts as not being of that type.
    public boolean isNotOfType(View view) {
        try {
            Class p = Class.forName(strings[0]);
            return !p.isInstance(view);
        } catch (ClassNotFoundException e) {
            Logger.warn(tag, strings[1], e); // class unavailable: treat the view as not of that type
        }
        return true;
    }

    public ViewNode getOrCreateBinding(View view,
                                       NodeHost host,
                                       Integer ind) {
        boolean dbg = debugMode;
        // Every view passed in is handed to the observer, whether or not a binding already exists.
        observer.observe(view);
        ViewNode item;
        item = find(view);
        
        // With dbg false, the first matching case registers, attaches and returns. With dbg true,
        // every case falls through, and the view ends as a PlainBinding that replaces the earlier
        // item.
        if (null == item) {
            if (view instanceof AdapterView) {
                //noinspection unchecked
                item = new AdapterViewTargets((AdapterView)view,
                        host,
                        ind,
                        this);
                // The adapter hook is attached before the dbg check, so this happens in both
                // modes.
                adapterHook.attach((AdapterView)view,
                                             (AdapterViewTargets)item);
                if (!dbg) {
                    register(view, item);
                    item.attach();
                    return item;
                }
            }

            if (GroupHook.handles(view)) {
                item = new ViewGroupTargets((ViewGroup)view,
                                                                host,
                                                                ind,
                                                                this);
                if (!dbg) {
                    register(view, item);
                    item.attach();
                    return item;
                }
            }

            if (ViewObserver.isObservable(view)) {
                item = new ObservedBinding(view,
                        host,
                        ind,
                        this);
                if (!dbg) {
                    register(view, item);
                    item.attach();
                    return item;
                }
            }

            item = new PlainBinding(view,
                    host,
                    ind,
                    this);
            register(view, item);
            item.attach();
            return item;
        }
        // An existing binding is kept and only given the new host and index.
        item.update(host, ind);
        return item;
    }

    public ViewNode bindView(View view,
                                          NodeHost host,
                                       Integer index) {
        ViewNode item = find(view);

        // A TrackedBinding is reused: update gets a null index, and the real index is then applied
        // through setIndex.
        if ((null != item) && (item instanceof TrackedBinding)) {
            item.update(host, null);
            ((TrackedBinding)item).setIndex(index);
            return item;
        }

        // Binding a container view is reported as an event, but the view still gets a
        // TrackedBinding below.
        if ((view instanceof AdapterView) ||
            GroupHook.handles(view)) {
            config.getEventReporter().report(EventCode.CONTAINER_VIEW_BOUND);
        }

        item = new TrackedBinding(view,
                host,
                index,
                this);

        // register overwrites any existing non-tracked binding for this view.
        register(view, item);
        item.attach();

        return item;
    }

    public synchronized void register(View view, ViewNode descriptor) {
        bindings.put(view, descriptor);
    }

    public synchronized ViewNode find(View view) {
        return bindings.get(view);
    }

    public PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public SessionForwarder getRecorder() {
        return recorder;
    }

    public ViewObserver getObserver() {
        return observer;
    }
}
