/*
 * Registers the one property shared by every View, visibility, read as an integer.
 */
package com.apptimize;

import android.view.View;

// Registers the properties every View has.
class CoreViewProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("visibility", ValueScope.INTEGER, View.class));
    }
}
