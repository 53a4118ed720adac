/*
 * Adds two ViewBindings to the registry. Both share one ViewSettings made by the loader and one
 * JSONObject-typed ValueScope. They differ only in the view class and in how the Drawable is read
 * and written.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

// Registers the image-valued properties (a view's background, an ImageView's image), whose values name
// their image by URI and are loaded through the BitmapLoader.
class DrawableProperties {
    static final String BACKGROUND = "background";
    static final String IMAGE = "image";

    static void register(PropertyRegistry registry, BitmapLoader loader) {
        ViewSettings settings = loader.createViewSettings();
        ValueScope<JSONObject> scope = new ValueScope<JSONObject>(CompositeConverter.BITMAP, JSONObject.class);
        // The background binding passes only the property name to forMethod, while the image
        // binding names its getter and setter explicitly.
        registry.add(ViewBinding.create(BACKGROUND, scope, CompositeConverter.create(settings), new ViewAdapter<View>(settings,
                MethodRefFactory.<Drawable, View>forMethod(View.class, Drawable.class, BACKGROUND))));
        registry.add(ViewBinding.create(IMAGE, scope, CompositeConverter.create(settings), new ViewAdapter<ImageView>(settings,
                MethodRefFactory.<Drawable, ImageView>forMethods(ImageView.class, Drawable.class, "getDrawable", "setImageDrawable"))));
    }
}
