/*
 * A JsonTypedConverter whose table has one entry, "bitmap", mapped to BitmapDrawableConverter;
 * when writing, it wraps the bitmap converter's output with that type tag.
 */
package com.apptimize;

import java.util.Collections;

import org.json.JSONObject;

// The converter of image property values: a JSON value tagged with its type name goes to the converter
// of that type (only bitmaps, by URI, for now).
class CompositeConverter extends JsonTypedConverter<BitmapDrawableValue> {
    static final String BITMAP = "bitmap";

    private final BitmapDrawableConverter bitmaps;

    private CompositeConverter(BitmapDrawableConverter bitmaps) {
        // The singleton map becomes the base class's table of type names, so no other tag has a
        // converter there.
        super(Collections.<String, ValueConverter<?, ? extends BitmapDrawableValue>>singletonMap(BITMAP, bitmaps));
        this.bitmaps = bitmaps;
    }

    static CompositeConverter create(ViewSettings settings) {
        return new CompositeConverter(new BitmapDrawableConverter(settings));
    }

    // the converter for values of the named type, for values that come without the type tag
    ValueConverter<?, ? extends BitmapDrawableValue> forType(String typeName) {
        // Any other name, null included, yields null, and callers must handle a missing converter.
        return BITMAP.equals(typeName) ? bitmaps : null;
    }

    @Override
    public JSONObject fromViewValue(BitmapDrawableValue value) {
        // A value with no drawable is written as null, not as a tagged object.
        return value.getDrawable() == null ? null : wrapValue(BITMAP, bitmaps.fromViewValue(value));
    }
}
