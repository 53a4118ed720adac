/*
 * add stores a binding and hands it this registry together with its setter through bindMethod;
 * register is the step that records the Method on the binding and installs a SetterInterceptor
 * with HookManager. attachTracker supplies the ViewTracker separately, and setter calls that are
 * intercepted before it is set are ignored. Lookups and descriptions scan the bindings in
 * insertion order under the registry's lock.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The registry of view property bindings: finds a view's binding by property name, describes a view's
// properties, and hooks each binding's setter so the tracked node of a view hears when the app sets it.
public class PropertyRegistry {
    private static final String TAG = PropertyRegistry.class.getSimpleName();

    /**
     * Guarded by the registry's monitor, since add, findProperty and describeProperties are
     * synchronized, so a scan never runs while another thread is adding.
     */
    private final List<ViewBinding<?, ?, ?>> bindings = new ArrayList<ViewBinding<?, ?, ?>>();
    /**
     * volatile because SetterInterceptor reads it without taking the lock; it is null until
     * attachTracker is called.
     */
    private volatile ViewTracker tracker;

    void attachTracker(ViewTracker tracker) {
        this.tracker = tracker;
    }

    synchronized void add(ViewBinding<?, ?, ?> binding) {
        // The binding is kept even when its setter can't be found, so it can still be found and
        // described, just not hooked.
        bindings.add(binding);
        try {
            binding.bindMethod(this, binding.getViewAdapter().getMethod());
        } catch (NoSuchMethodException e) {
            Logger.debug(TAG, "No setter to hook for " + binding);
        }
    }

    void register(ViewBinding<?, ?, ?> binding, Method method) {
        // The method is recorded on the binding before the hook is installed, so the binding
        // already knows it when its interceptor first fires.
        binding.addMethod(method);
        HookManager.addListenerChecked(method, new SetterInterceptor(binding));
    }

    // the binding of the property with this name that applies to the view, or null
    synchronized ViewBinding<?, ?, ?> findProperty(View view, String name) {
        // The first match in insertion order wins, so when two applicable bindings share a name,
        // the one added earlier is returned.
        for (ViewBinding<?, ?, ?> binding : bindings) {
            // isInstance also accepts subclasses, so a binding for TextView matches an EditText.
            if (binding.getPropertyName().equals(name) && binding.getViewAdapter().getViewType().isInstance(view)) {
                return binding;
            }
        }
        return null;
    }

    synchronized JSONArray describeProperties(View view) {
        JSONArray properties = new JSONArray();
        for (ViewBinding<?, ?, ?> binding : bindings) {
            if (!binding.getViewAdapter().getViewType().isInstance(view)) {
                continue;
            }
            try {
                JSONObject property = binding.toJson(view);
                // A binding may return null to leave itself out of the description.
                if (property != null) {
                    properties.put(property);
                }
            } catch (JSONException e) {
                Logger.debug(TAG, "Can't describe " + binding + " of " + view, e);
            } catch (PropertyException e) {
                Logger.debug(TAG, "Can't describe " + binding + " of " + view, e);
            }
        }
        return properties;
    }

    // tells the tracked node of the view whose setter ran that the app set the property
    private final class SetterInterceptor extends MethodInterceptor {
        private final ViewBinding<?, ?, ?> binding;

        SetterInterceptor(ViewBinding<?, ?, ?> binding) {
            this.binding = binding;
        }

        @Override
        public void intercept(Method method, Object object, Object[] arguments) {
            // The volatile field is read once, so the null check and the find use the same
            // tracker.
            ViewTracker viewTracker = tracker;
            // Calls on objects that are not Views, calls made before attachTracker, and calls on
            // views the tracker does not know all give null and are ignored.
            ViewNode node = object instanceof View && viewTracker != null ? viewTracker.find((View) object) : null;
            if (node != null) {
                node.onPropertySet(binding, method);
            }
        }
    }
}
