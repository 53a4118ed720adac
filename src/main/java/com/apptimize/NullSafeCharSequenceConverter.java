/*
 * Converts between the String a property stores and the CharSequence a view shows, so that reading
 * from a view never hands back null.
 */
package com.apptimize;

/**
 * A converter for {@link String} to and from {@link CharSequence}.
 */
public class NullSafeCharSequenceConverter implements ValueConverter<String, CharSequence> {

    @Override
    public String fromViewValue(CharSequence source) {
        // A null view value becomes the empty string, and any other CharSequence is flattened with
        // toString.
        return source == null ? "" : source.toString();
    }

    @Override
    public CharSequence toViewValue(String source) {
        // No conversion is needed, since a String is already a CharSequence.
        return source;
    }

    @Override
    public Class<String> getSourceType() {
        return String.class;
    }

    @Override
    public Class<CharSequence> getTargetType() {
        return CharSequence.class;
    }
}
