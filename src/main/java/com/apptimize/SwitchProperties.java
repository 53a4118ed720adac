/*
 * Each binding pairs a property name with its value scope, a converter, and an accessor that
 * MethodRefFactory makes from Switch and that name. Both bindings share the STRING scope and the
 * converter type.
 */
package com.apptimize;

import android.widget.Switch;

// Registers the properties of Switches: the texts of their two states.
class SwitchProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("textOn", ValueScope.STRING, new NullSafeCharSequenceConverter(),
                MethodRefFactory.<CharSequence, Switch>forMethod(Switch.class, CharSequence.class, "textOn")));
        registry.add(ViewBinding.create("textOff", ValueScope.STRING, new NullSafeCharSequenceConverter(),
                MethodRefFactory.<CharSequence, Switch>forMethod(Switch.class, CharSequence.class, "textOff")));
    }
}
