package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A binding between a property name, the scope of its values, the way that property is read from
 * and written to views of type {@code V}, and the methods attached to it.
 * @param <S> the property type
 * @param <T> the intermediate value type that {@code S} is converted to and from
 * @param <V> the view type
 */
public class ViewBinding<S, T, V> {
    private static final String TAG;

    private String name;
    private ViewPropertyAccessor<T, V> adapter;
    private ValueConverter<S, T> converter;
    private ValueScope<S> scope;
    private List<Method> methods = new ArrayList<Method>();
    private static final String[] STRINGS;

    // Decodes the message table.
    static {
        String[] strings = new String[8];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 10;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 92;
                                break;
                            case 3:
                                key = 16;
                                break;
                            default:
                                key = 93;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = strings;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = strings;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = strings;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            STRINGS = strings;
                            TAG = ViewBinding.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    private ViewBinding(String name, ValueScope<S> scope, ValueConverter<S, T> converter,
                        ViewPropertyAccessor<T, V> adapter) {
        this.name = name;
        this.scope = scope;
        this.converter = converter;
        this.adapter = adapter;
    }

    public static <S, T, V> ViewBinding<S, T, V> create(String name, ValueScope<S> scope,
                                                        ValueConverter<S, T> converter,
                                                        ViewPropertyAccessor<T, V> adapter) {
        return new ViewBinding<S, T, V>(name, scope, converter, adapter);
    }

    public static <V> ViewBinding<Number, Integer, V> create(String name, NumberScope scope,
                                                             ViewPropertyAccessor<Integer, V> viewAdapter) {
        return create(name, scope, new ScopedNumberConverter(scope.getNumberType()), viewAdapter);
    }

    public static <V> ViewBinding<Number, Integer, V> create(String name, NumberScope scope,
                                                             Class<V> type) {
        return create(name, scope, MethodRefFactory.forMethod(type, int.class, name));
    }

    /**
     * @return the binding's property name
     */
    public String getPropertyName() {
        return name;
    }

    /**
     * @return the binding's converter
     */
    public ValueConverter<S, T> getConverter() {
        return converter;
    }

    /**
     * @return the binding's view adapter
     */
    public ViewPropertyAccessor<T, V> getViewAdapter() {
        return adapter;
    }

    /**
     * Extracts the value from the view.
     * @param view the view to get the value from
     * @return the value in the view
     */
    public S getValue(View view) {
        if (!adapter.getViewType().isInstance(view)) {
            throw new JSONException(String.format(STRINGS[7], name,
                    adapter.getViewType(), view));
        }
        V specializedView = adapter.getViewType().cast(view);
        return converter.fromViewValue(adapter.get(specializedView));
    }

    /**
     * Sets a value on the view. The {@code value} object must be an instance of the scope's type.
     * Type mismatches and failures to set the property are logged.
     * @param view the view to set on
     * @param value the value which is passed through to the view
     */
    public void setValue(View view, Object value) {
        try {
            Class type = this.scope.getType();
            if (!type.isInstance(value)) {
                throw new JSONException(String.format(STRINGS[1], name,
                        this.scope.getType(), value, value == null ? null : value.getClass()));
            }
            if (!adapter.getViewType().isInstance(view)) {
                throw new JSONException(String.format(STRINGS[3], name,
                        adapter.getViewType(), view));
            }
            V specializedView = adapter.getViewType().cast(view);
            S taggedValue = (S) type.cast(value);
            T intermediateValue = converter.toViewValue(taggedValue);

            adapter.set(specializedView, intermediateValue);
        } catch (JSONException e) {
            Logger.warn(TAG, String.format(STRINGS[0], name), e);
        } catch (PropertyException pe) {
            Logger.warn(TAG, String.format(STRINGS[2], name), pe);
        }
    }

    /**
     * Generates JSON for the view of this binding.
     * @param view the View to extract the data from
     * @return a newly-created JSONObject holding the data for the view, or null if the view has no value
     */
    public JSONObject toJson(View view) {
        S value = getValue(view);
        if (value == null) {
            return null;
        } else {
            return scope.toJson(name, value);
        }
    }

    /**
     * Returns all registered methods on this view binding as a readonly list.
     * @return A list of methods
     */
    public List<Method> getMethods() {
        return Collections.unmodifiableList(methods);
    }

    /**
     * Attaches a method to this property binding.
     * @param method The method to attach.
     */
    public void addMethod(Method method) {
        methods.add(method);
    }

    /**
     * Looks up a method declared on the view type and registers it for this binding.
     * A missing method is logged.
     * @param registry the PropertyRegistry that leads to this viewbinding
     * @param name The method name
     * @param classes The method parameter classes
     * @return This viewbinding object for chaining
     */
    public ViewBinding bindMethod(PropertyRegistry registry, String name, Class<?>... classes) {
        if (HookManager.isDelegateReady()) {
            try {
                Method m = adapter.getViewType().getDeclaredMethod(name, classes);
                bindMethod(registry, m);
            } catch (NoSuchMethodException e) {
                Logger.warn(TAG,
                        STRINGS[5] + name + STRINGS[6] + adapter.getViewType());
            } finally {
                HookManager.flushDelegate();
            }
        }

        return this;
    }

    /**
     * Registers a method for this binding.
     * @param registry The PropertyRegistry that leads to this viewbinding
     * @param method The method to attach
     * @return This viewbinding object for chaining
     */
    public ViewBinding bindMethod(PropertyRegistry registry, Method method) {
        registry.register(this, method);

        return this;
    }

    @Override
    public String toString() {
        return name + STRINGS[4] + scope;
    }

}
