package com.apptimize;

import java.util.HashSet;

// The names of the image-valued properties, whose values BitmapLoader reads for the image URIs they need.
class AccessTag extends HashSet<String> {
    AccessTag() {
        add(DrawableProperties.BACKGROUND);
        add(DrawableProperties.IMAGE);
    }
}
