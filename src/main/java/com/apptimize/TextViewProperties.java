/*
 * Adds two TextView bindings to the registry: the text, as a string value, and the text color, as
 * an integer.
 */
package com.apptimize;

import android.widget.TextView;

// Registers the properties of TextViews: their text and text color.
class TextViewProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("text", ValueScope.STRING, new StringCharSequenceConverter(),
                MethodRefFactory.<CharSequence, TextView>forMethod(TextView.class, CharSequence.class, "text")));
        // getCurrentTextColor is the read side because TextView's own getTextColors returns a
        // ColorStateList, not an int.
        registry.add(ViewBinding.create("textColor", ValueScope.INTEGER,
                MethodRefFactory.<Integer, TextView>forMethods(TextView.class, int.class, "getCurrentTextColor", "setTextColor")));
    }
}
