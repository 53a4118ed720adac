package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewAdapter<V extends View> implements ViewBinding<ViewState, V> {

    private static final String logTag = ViewAdapter.class.getSimpleName();

    private ViewSettings settings;
    private ViewBinding<Drawable, V> delegate;

    public ViewAdapter(ViewSettings settings, ViewBinding<Drawable, V> delegate) {
        this.settings = settings;
        this.delegate = delegate;
    }

    @Override public Class<V> getViewClass() {
        return delegate.getViewClass();
    }

    @Override public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    @Override public void applyTo(V view, ViewState state) {
        ViewState fullState = createState(view);
        fullState.applySettings(settings);
        Drawable merged = state.merge(fullState);
        delegate.applyTo(view, merged);
    }

    @Override public ViewState createState(V view) {
        return ViewStateFactory.fromDrawable(delegate.createState(view));
    }
}
