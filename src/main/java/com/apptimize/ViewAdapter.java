/*
 * Adapts a Drawable-based view property accessor to BitmapDrawableValue states. Reads convert the
 * delegate's Drawable through ViewStateFactory. Writes take the view's current state, apply this
 * adapter's settings to it, merge the requested state with it and pass the result to the delegate.
 * Type and method lookups are forwarded unchanged.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewAdapter<V extends View> implements ViewPropertyAccessor<BitmapDrawableValue, V> {

    private static final String logTag = ViewAdapter.class.getSimpleName();

    private ViewSettings settings;
    private ViewPropertyAccessor<Drawable, V> delegate;

    public ViewAdapter(ViewSettings settings, ViewPropertyAccessor<Drawable, V> delegate) {
        this.settings = settings;
        this.delegate = delegate;
    }

    @Override public Class<V> getViewType() {
        return delegate.getViewType();
    }

    @Override public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override public void set(V view, BitmapDrawableValue state) {
        // Each set first reads the view through the delegate, so the merge always starts from the
        // view's live state.
        BitmapDrawableValue fullState = get(view);
        fullState.applySettings(settings);
        delegate.set(view, state.merge(fullState));
    }

    @Override public BitmapDrawableValue get(V view) {
        return ViewStateFactory.fromDrawable(delegate.get(view));
    }
}
