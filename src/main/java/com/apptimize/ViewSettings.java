/*
 * toUri declares URISyntaxException, so callers must handle a drawable whose URI cannot be formed.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

// Where image property values come from: the drawable for an image URI, and the URI of a drawable.
public interface ViewSettings {
    Resources getResources();

    URI toUri(Drawable drawable) throws URISyntaxException;

    Drawable loadDrawable(URI uri);
}
