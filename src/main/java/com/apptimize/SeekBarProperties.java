/*
 * Adds a single integer-valued binding, keyProgressIncrement, that applies only to SeekBar views.
 */
package com.apptimize;

import android.widget.SeekBar;

// Registers the properties of SeekBars.
class SeekBarProperties {
    static void register(PropertyRegistry registry) {
        registry.add(ViewBinding.create("keyProgressIncrement", ValueScope.INTEGER, SeekBar.class));
    }
}
