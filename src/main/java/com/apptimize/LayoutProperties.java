/*
 * Adds two integer bindings for View to the registry, named minimumWidth and minimumHeight.
 */
package com.apptimize;

import android.view.View;

// Registers the layout properties of views: their minimum size.
class LayoutProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("minimumWidth", ValueScope.INTEGER, View.class));
        registry.add(ViewBinding.create("minimumHeight", ValueScope.INTEGER, View.class));
    }
}
