/*
 * Adds one integer-valued gravity binding for Button to the property registry.
 */
package com.apptimize;

import android.widget.Button;

// Registers the properties of Buttons: the gravity of their label.
class ButtonProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("gravity", ValueScope.INTEGER, Button.class));
    }
}
