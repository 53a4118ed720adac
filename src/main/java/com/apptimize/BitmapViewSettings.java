/*
 * Converts between drawables and URIs over the BitmapLoader's two maps, uriByDrawable and
 * drawablesByUri, always while holding the loader's monitor. toUri reuses any URI already known
 * for the same bitmap and otherwise encodes the bitmap as a PNG data: URI. loadDrawable returns a
 * cached drawable or decodes a data: URI, caching the result both ways so that toUri finds it
 * later.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

// The ViewSettings of live views: an image comes from the BitmapLoader's memory cache or is decoded from a
// data: URI; a bitmap that no URI was loaded for is written as a data: URI (PNG).
class BitmapViewSettings implements ViewSettings {
    private static final String DATA_SCHEME = "data";
    private static final String PNG_PREFIX = "data:image/png;base64,";

    private final BitmapLoader loader;

    BitmapViewSettings(BitmapLoader loader, Object unused) {
        this.loader = loader;
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }

    @Override
    public URI toUri(Drawable drawable) throws URISyntaxException {
        // Only BitmapDrawables that hold a bitmap get a URI; anything else fails with
        // URISyntaxException.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap == null) {
            throw new URISyntaxException(String.valueOf(drawable), "no bitmap");
        }
        synchronized (loader) {
            for (Map.Entry<Drawable, URI> entry : loader.uriByDrawable.entrySet()) {
                // Matched by bitmap identity, so a second drawable wrapping the same bitmap reuses
                // the first one's URI instead of being encoded again.
                if (((BitmapDrawable) entry.getKey()).getBitmap() == bitmap) {
                    return entry.getValue();
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            URI uri = new URI(PNG_PREFIX + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            loader.uriByDrawable.put(drawable, uri);
            return uri;
        }
    }

    @Override
    public Drawable loadDrawable(URI uri) {
        synchronized (loader) {
            Drawable drawable = loader.drawablesByUri.get(uri);
            // A URI that is neither cached nor a data: URI gives null.
            if (drawable != null || !DATA_SCHEME.equals(uri.getScheme())) {
                return drawable;
            }
            String data = uri.getSchemeSpecificPart();
            // The payload is the text after the first comma of the scheme-specific part; with no
            // comma, indexOf gives -1 and the whole part is decoded.
            byte[] bytes = Base64Codec.decode(data.substring(data.indexOf(',') + 1));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that do not decode to an image leave both maps unchanged.
            if (bitmap == null) {
                return null;
            }
            drawable = new BitmapDrawable(getResources(), bitmap);
            loader.drawablesByUri.put(uri, drawable);
            loader.uriByDrawable.put(drawable, uri);
            return drawable;
        }
    }
}
