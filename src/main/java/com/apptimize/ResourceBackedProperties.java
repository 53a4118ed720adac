/*
 * Registers textSize as an integer property of TextView, read back from pixels as whole sp and
 * written in sp. The Method it reports is the two-argument setTextSize(int, float), the same
 * overload that set calls, so the registry hooks that overload.
 */
package com.apptimize;

import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.reflect.Method;

// Registers the properties whose values are scaled by the device's display metrics: text size, in sp.
class ResourceBackedProperties {
    static void register(PropertyRegistry registry, final Resources resources, BitmapLoader loader) {
        registry.add(ViewBinding.create("textSize", ValueScope.INTEGER, new ViewPropertyAccessor<Integer, TextView>() {
            @Override
            public Class<TextView> getViewType() {
                return TextView.class;
            }

            @Override
            public Integer get(TextView view) {
                // getTextSize is in pixels, and dividing by scaledDensity gives sp, rounded to the
                // nearest whole number; 42px at a scaledDensity of 2.625 gives 16sp.
                return Math.round(view.getTextSize() / resources.getDisplayMetrics().scaledDensity);
            }

            @Override
            public void set(TextView view, Integer value) {
                // The Integer is unboxed and widened to the float parameter, so the value must not
                // be null.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                return TextView.class.getMethod("setTextSize", int.class, float.class);
            }
        }));
    }
}
