/*
 * Adds two integer properties of ProgressBar, progress and max, through ViewBinding.create, and
 * the registry tries to hook each binding's setter as it is added.
 */
package com.apptimize;

import android.widget.ProgressBar;

// Registers the properties of ProgressBars.
class ProgressBarProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("progress", ValueScope.INTEGER, ProgressBar.class));
        registry.add(ViewBinding.create("max", ValueScope.INTEGER, ProgressBar.class));
    }
}
