/*
 * Besides the two tags, registers an elevation binding on View that converts between pixels and
 * dp, using the display density read at each call.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Method;

// Log tags of the view-property layer and of metrics; registers the view properties measured in dp.
class LogTags {
    static final String TAG = "ViewProperties";
    static final String METRICS = "Metrics";

    static void register(PropertyRegistry registry, final Resources resources) {
        registry.add(ViewBinding.create("elevation", ValueScope.INTEGER, new ViewPropertyAccessor<Integer, View>() {
            @Override
            public Class<View> getViewType() {
                return View.class;
            }

            @Override
            public Integer get(View view) {
                // Pixels to dp, rounded: an elevation of 10.5px at density 3.0 is 3.5 dp, which
                // reads as 4.
                return Math.round(view.getElevation() / resources.getDisplayMetrics().density);
            }

            @Override
            public void set(View view, Integer value) {
                view.setElevation(value * resources.getDisplayMetrics().density);
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                // The reflective setter reported for this property takes float pixels, while set
                // itself works in integer dp.
                return View.class.getMethod("setElevation", float.class);
            }
        }));
    }
}
