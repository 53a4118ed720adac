/*
 * Converts between a String property and the CharSequence a view holds; reading from the view
 * calls toString, so styled text comes back as plain characters.
 */
package com.apptimize;

public class StringCharSequenceConverter implements ValueConverter<String, CharSequence> {

    @Override
    public String fromViewValue(CharSequence value) {
        return value.toString();
    }

    @Override
    public CharSequence toViewValue(String value) {
        return value;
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
