/*
 * A HashSet filled at construction with the two DrawableProperties names. It is a plain mutable
 * set, so callers can still add or remove names.
 */
package com.apptimize;

import java.util.HashSet;

// The names of the image-valued properties, whose values BitmapLoader reads for the image URIs they need.
class ImagePropertyNames extends HashSet<String> {
    ImagePropertyNames() {
        add(DrawableProperties.BACKGROUND);
        add(DrawableProperties.IMAGE);
    }
}
