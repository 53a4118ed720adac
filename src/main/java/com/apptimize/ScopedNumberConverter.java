/*
 * Only the view-to-scope direction is overridden here.
 */
package com.apptimize;

// Converts the number of a NumberScope to the int a view takes, and back to the scope's number type.
public class ScopedNumberConverter extends NumberIntegerConverter {
    private final Class<? extends Number> numberType;

    public ScopedNumberConverter(Class<? extends Number> numberType) {
        this.numberType = numberType;
    }

    @Override
    public Number fromViewValue(Integer value) {
        // Long, Float and Double get widened values, so 7 becomes 7L, 7.0f or 7.0; any other type,
        // Integer included, gets the Integer back unchanged.
        if (numberType == Long.class) {
            return value.longValue();
        } else if (numberType == Float.class) {
            return value.floatValue();
        } else if (numberType == Double.class) {
            return value.doubleValue();
        }
        return value;
    }
}
