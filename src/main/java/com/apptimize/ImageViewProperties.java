/*
 * register adds one binding to the registry passed in: ImageView's "imageAlpha" property, with
 * ValueScope.INTEGER.
 */
package com.apptimize;

import android.widget.ImageView;

// Registers the properties of ImageViews (their image is one of DrawableProperties).
class ImageViewProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("imageAlpha", ValueScope.INTEGER, ImageView.class));
    }
}
